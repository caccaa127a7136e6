/*
 * Company identity fields returned by the company endpoint.
 */
package com.example.thot.api.dto;

public class EmpresaDTO {
    public String nome_fantasia;
    public String razao_social;
    public String cnpj;
}
