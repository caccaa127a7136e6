/*
 * Dashboard figures for one company: product counts, sales totals and a weekly list.
 */
package com.example.thot.api.dto;

import java.util.List;

public class DashboardResponse {
    public int produtos_mes;
    public double total_dia;
    public int produtos_dia;
    public double total_mes;
    public double total_geral;
    public List<Double> semana;
}
