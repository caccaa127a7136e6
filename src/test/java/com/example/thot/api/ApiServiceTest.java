/*
 * Calls each ApiService route through RetrofitClient against the local HTTP backend, synchronously
 * with execute(), and checks bodies, status codes and the filtering by company id. The data file
 * is built per test from a template whose sale dates are relative to today, so the dashboard's
 * day, month and week sums can be predicted on any run date.
 */
package com.example.thot.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.thot.api.dto.DashboardResponse;
import com.example.thot.api.dto.EmpresaDTO;
import com.example.thot.api.dto.LoginRequest;
import com.example.thot.api.dto.LoginResponse;
import com.example.thot.model.Produto;
import com.example.thot.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    // Sales today, six days ago and forty days ago: %1$s, %2$s and %3$s.
    private static final String DADOS = """
            {"usuarios": [{"email": "ana@loja.com", "senha": "s3nha", "empresa_id": 1}],
             "empresas": [{"empresa_id": 1, "nome_fantasia": "Loja Azul", "razao_social": "Azul Ltda", "cnpj": "1/0001"},
                          {"empresa_id": 2, "nome_fantasia": "Outra"}],
             "produtos": [{"empresa_id": 1, "id": 4, "nome": "Café", "categoria": "Bebidas", "preco": 9.9,
                           "estoque": 12, "ativo": true, "data_validade": "2027-01-31"},
                          {"empresa_id": 2, "id": 5, "nome": "Chá"}],
             "vendas": [{"empresa_id": 1, "id": 1, "data_hora": "%1$s 10:00:00", "total": 10, "itens": 2,
                         "forma_pagamento": "PIX", "usuario_id": 3, "usuario_nome": "Rui"},
                        {"empresa_id": 1, "id": 2, "data_hora": "%2$s 10:00:00", "total": 5, "itens": 1},
                        {"empresa_id": 1, "id": 3, "data_hora": "%3$s 10:00:00", "total": 100, "itens": 7},
                        {"empresa_id": 2, "id": 4, "data_hora": "%1$s 11:00:00", "total": 50, "itens": 9}],
             "vendas_online": [{"empresa_id": 1, "id": 9, "data_hora": "%1$s 12:00:00", "total": 30.5,
                                "status": "PAGO", "status_envio": "PENDENTE", "cliente_nome": "Bia",
                                "cliente_telefone": "1198"}]}
            """;

    private final LocalDate hoje = LocalDate.now();
    private BackendStub backend;
    private ApiService api;

    @Before
    public void iniciarBackend() throws Exception {
        Path dados = Files.createTempFile("dados", ".json");
        // formatted fills %1$s, %2$s and %3$s with ISO dates, and the backend reads the date from
        // the first ten characters of data_hora.
        Files.writeString(dados, DADOS.formatted(hoje, hoje.minusDays(6), hoje.minusDays(40)));
        backend = new BackendStub(0, dados);
        System.setProperty("thot.api.url", backend.url());
        // Fetched after the property is set; since RetrofitClient rebuilds whenever the URL
        // differs, each test gets a service bound to its own port.
        api = RetrofitClient.getService();
    }

    @After
    public void pararBackend() {
        backend.parar();
    }

    @Test
    public void loginAceitaERecusa() throws Exception {
        LoginResponse ok = api.login(new LoginRequest("ana@loja.com", "s3nha")).execute().body();
        assertEquals("ok", ok.status);
        assertEquals(1, ok.empresa_id);
        assertEquals("Loja Azul", ok.nome_fantasia);

        // A wrong password gives 401 with a JSON error body, read through errorBody because
        // Retrofit leaves body() null for non-2xx responses.
        Response<LoginResponse> recusado = api.login(new LoginRequest("ana@loja.com", "outra")).execute();
        assertEquals(401, recusado.code());
        assertTrue(recusado.errorBody().string().contains("\"status\":\"erro\""));
        // An empty password is rejected with 400 before any user is looked up.
        assertEquals(400, api.login(new LoginRequest("ana@loja.com", "")).execute().code());
    }

    @Test
    public void listasSoDaEmpresa() throws Exception {
        // Only company 1's product comes back; company 2's row is filtered out by empresa_id.
        List<Produto> produtos = api.listarProdutos(1).execute().body();
        assertEquals(1, produtos.size());
        assertEquals("Café|Bebidas|9.9|12|true|2027-01-31", produtos.get(0).nome + "|" + produtos.get(0).categoria
                + "|" + produtos.get(0).preco + "|" + produtos.get(0).estoque + "|" + produtos.get(0).ativo
                + "|" + produtos.get(0).data_validade);

        EmpresaDTO empresa = api.getEmpresa(1).execute().body();
        assertEquals("Loja Azul|Azul Ltda|1/0001", empresa.nome_fantasia + "|" + empresa.razao_social + "|" + empresa.cnpj);

        List<VendaResponse> vendas = api.listarVendas(1).execute().body();
        // Three of the four sales belong to company 1; the total prints as 10.0 because it lands
        // in a floating field.
        assertEquals(3, vendas.size());
        assertEquals("PIX|3|Rui|10.0", vendas.get(0).forma_pagamento + "|" + vendas.get(0).usuario_id
                + "|" + vendas.get(0).usuario_nome + "|" + vendas.get(0).total);

        List<VendaOnlineResponse> online = api.listarVendasOnline(1).execute().body();
        assertEquals(1, online.size());
        VendaOnlineResponse pedido = online.get(0);
        assertEquals("9|" + hoje + " 12:00:00|30.5|PAGO|PENDENTE|Bia|1198", pedido.id + "|" + pedido.data_hora
                + "|" + pedido.total + "|" + pedido.status + "|" + pedido.status_envio + "|" + pedido.cliente_nome
                + "|" + pedido.cliente_telefone);

        // Company 3 is not in empresas, so these routes answer 404 rather than an empty result.
        assertEquals(404, api.getEmpresa(3).execute().code());
        assertEquals(404, api.listarVendasOnline(3).execute().code());
    }

    @Test
    public void dashboardCalculadoDasVendas() throws Exception {
        DashboardResponse painel = api.getDashboard(1).execute().body();
        // The sale from six days back counts in the month only when it falls in the same calendar
        // month. The one from forty days back never can, since no month is that long.
        boolean seisDiasNoMes = hoje.minusDays(6).getMonth() == hoje.getMonth();

        // Only today's company 1 sale counts, with total 10 and 2 items; the other company's sale
        // today is excluded.
        assertEquals(10, painel.total_dia, 0.001);
        assertEquals(2, painel.produtos_dia);
        assertEquals(seisDiasNoMes ? 15 : 10, painel.total_mes, 0.001);
        assertEquals(seisDiasNoMes ? 3 : 2, painel.produtos_mes);
        // 115 = 10 + 5 + 100, all three sales of company 1.
        assertEquals(115, painel.total_geral, 0.001);
        // semana runs oldest first. Six days ago lands at index 6 - 6 = 0 with 5.0, and today
        // lands at index 6 with 10.0. The forty-day-old sale is outside the window.
        assertArrayEquals(new Double[]{5.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0}, painel.semana.toArray());
    }
}
