package com.example.thot.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Stand-in for the shop's backend, which can't be had here: the routes of ApiService on the
 * loopback address, answered from a JSON data file that is read again on each request. The file
 * holds usuarios, empresas, produtos, vendas (each with its itens count) and vendas_online, each
 * row with its empresa_id, in the JSON shape of the app's DTOs.
 */
public class BackendStub {

    private static final Gson GSON = new Gson();
    // Route of each GET to the table it reads; the dashboard is computed from the sales.
    private static final Map<String, String> TABELAS = Map.of("empresa", "empresas",
            "produtos", "produtos", "vendas", "vendas", "vendas-online", "vendas_online",
            "dashboard", "vendas");

    private final HttpServer server;
    private final Path dados;

    /** Port 0 takes any free one. */
    public BackendStub(int porta, Path dados) throws IOException {
        this.dados = dados;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/api/", this::atender);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        JsonObject banco = GSON.fromJson(Files.readString(dados), JsonObject.class);
        String[] partes = troca.getRequestURI().getPath().split("/"); // "", "api", route, id
        String metodo = troca.getRequestMethod();
        JsonObject erro = new JsonObject();
        erro.addProperty("status", "erro");

        if (partes.length == 3 && partes[2].equals("login") && metodo.equals("POST")) {
            login(troca, banco, erro);
        } else if (partes.length == 4 && metodo.equals("GET") && TABELAS.containsKey(partes[2])
                && linhas(banco, "empresas", partes[3]).size() > 0) {
            JsonArray linhas = linhas(banco, TABELAS.get(partes[2]), partes[3]);
            responder(troca, 200, partes[2].equals("empresa") ? linhas.get(0)
                    : partes[2].equals("dashboard") ? dashboard(linhas) : linhas);
        } else {
            erro.addProperty("mensagem", "Não encontrado");
            responder(troca, 404, erro);
        }
    }

    private void login(HttpExchange troca, JsonObject banco, JsonObject erro) throws IOException {
        JsonObject pedido = GSON.fromJson(
                new InputStreamReader(troca.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String email = texto(pedido, "email");
        String senha = texto(pedido, "senha");

        if (email.isEmpty() || senha.isEmpty()) {
            erro.addProperty("mensagem", "Informe email e senha");
            responder(troca, 400, erro);
            return;
        }

        for (JsonElement linha : banco.getAsJsonArray("usuarios")) {
            JsonObject usuario = linha.getAsJsonObject();
            if (email.equals(texto(usuario, "email")) && senha.equals(texto(usuario, "senha"))) {
                JsonArray empresa = linhas(banco, "empresas", texto(usuario, "empresa_id"));
                JsonObject ok = new JsonObject();
                ok.addProperty("status", "ok");
                ok.add("empresa_id", usuario.get("empresa_id"));
                ok.add("nome_fantasia", empresa.size() > 0
                        ? empresa.get(0).getAsJsonObject().get("nome_fantasia") : null);
                ok.addProperty("mensagem", "Login realizado");
                responder(troca, 200, ok);
                return;
            }
        }

        erro.addProperty("mensagem", "Email ou senha inválidos");
        responder(troca, 401, erro);
    }

    /** total_dia, total_mes, total_geral, items sold today and this month, and the last 7 days. */
    private static JsonObject dashboard(JsonArray vendas) {
        LocalDate hoje = LocalDate.now();
        double totalDia = 0, totalMes = 0, totalGeral = 0;
        int produtosDia = 0, produtosMes = 0;
        double[] semana = new double[7];

        for (JsonElement linha : vendas) {
            JsonObject venda = linha.getAsJsonObject();
            LocalDate data = LocalDate.parse(texto(venda, "data_hora").substring(0, 10));
            double total = venda.get("total").getAsDouble();
            int itens = venda.get("itens").getAsInt();
            long diasAtras = ChronoUnit.DAYS.between(data, hoje);

            totalGeral += total;
            if (diasAtras == 0) {
                totalDia += total;
                produtosDia += itens;
            }
            if (YearMonth.from(data).equals(YearMonth.from(hoje))) {
                totalMes += total;
                produtosMes += itens;
            }
            if (diasAtras >= 0 && diasAtras < 7) {
                semana[6 - (int) diasAtras] += total;
            }
        }

        JsonObject painel = new JsonObject();
        painel.addProperty("total_dia", totalDia);
        painel.addProperty("total_mes", totalMes);
        painel.addProperty("total_geral", totalGeral);
        painel.addProperty("produtos_dia", produtosDia);
        painel.addProperty("produtos_mes", produtosMes);
        painel.add("semana", GSON.toJsonTree(semana));
        return painel;
    }

    /** The rows of a table whose empresa_id is the given one. */
    private static JsonArray linhas(JsonObject banco, String tabela, String empresaId) {
        JsonArray encontradas = new JsonArray();
        for (JsonElement linha : banco.getAsJsonArray(tabela)) {
            if (empresaId.equals(texto(linha.getAsJsonObject(), "empresa_id"))) {
                encontradas.add(linha);
            }
        }
        return encontradas;
    }

    private static String texto(JsonObject objeto, String chave) {
        if (objeto == null || !objeto.has(chave) || objeto.get(chave).isJsonNull()) {
            return "";
        }
        return objeto.get(chave).getAsString().trim();
    }

    private static void responder(HttpExchange troca, int codigo, JsonElement corpo) throws IOException {
        byte[] bytes = GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, bytes.length);
        troca.getResponseBody().write(bytes);
        troca.close();
    }
}
