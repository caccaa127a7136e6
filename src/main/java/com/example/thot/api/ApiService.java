/*
 * Declares the app's HTTP endpoints in the Retrofit style: one POST login that sends a JSON body,
 * and GET calls that each put a company id into the URL path. Each method returns a Call that does
 * nothing until the caller executes or enqueues it, and the response is converted to the DTO or
 * list type shown.
 */
package com.example.thot.api;

import com.example.thot.api.dto.DashboardResponse;
import com.example.thot.api.dto.EmpresaDTO;
import com.example.thot.api.dto.LoginRequest;
import com.example.thot.api.dto.LoginResponse;
import com.example.thot.model.Produto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    // 🔐 LOGIN
    @POST("api/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    // 📦 PRODUTOS
    @GET("api/produtos/{empresaId}")
    Call<List<Produto>> listarProdutos(@Path("empresaId") int empresaId);

    // 🏬 EMPRESA
    @GET("api/empresa/{empresaId}")
    Call<EmpresaDTO> getEmpresa(@Path("empresaId") int empresaId);

    // 💰 VENDAS
    @GET("api/vendas/{empresaId}")
    Call<List<VendaResponse>> listarVendas(@Path("empresaId") int empresaId);

    @GET("api/vendas-online/{empresa_id}")
    Call<List<VendaOnlineResponse>> listarVendasOnline(@Path("empresa_id") int empresaId);

    // 📊 DASHBOARD
    @GET("api/dashboard/{empresaId}")
    Call<DashboardResponse> getDashboard(@Path("empresaId") int empresaId);
}
