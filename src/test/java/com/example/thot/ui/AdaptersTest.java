/*
 * Exercises the three list adapters directly in a pt-BR configuration. Each test builds row
 * objects from lenient Gson JSON, puts them in a RecyclerView under the app's theme, lays it out
 * tall with Iniciar.dispor, and reads the bound texts, colors and click results. textos and nomes
 * join row texts with | so a whole row is checked in one assertion.
 */
package com.example.thot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.Iniciar;
import com.example.thot.R;
import com.example.thot.api.VendaOnlineResponse;
import com.example.thot.api.VendaResponse;
import com.example.thot.model.Produto;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pt-rBR qualifier makes locale-dependent formatting follow Brazilian Portuguese, hence R$
 * with a decimal comma in the expectations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class AdaptersTest {

    /**
     * One day in milliseconds, for the expiry offsets below.
     */
    private static final long DIA = 24 * 60 * 60 * 1000L;
    // The app's theme, as in the activities that host these lists.
    private final Context contexto = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Thot);

    @Test
    public void vendaOnlineAdapterMostraOPedidoEChamaOListenerDaLinha() {
        // Gson's fromJson reads leniently, so unquoted keys and single-quoted strings are
        // accepted.
        VendaOnlineResponse[] pedidos = new Gson().fromJson("["
                + "{id: 5, data_hora: '2024-05-03T14:07:09.123Z', total: 12.5, status: 'pago', status_envio: ' enviado ',"
                + " cliente_nome: 'Bia', cliente_telefone: '1198'},"
                + "{id: 6, total: 3, status: 'cancelado', cliente_nome: ' '}]", VendaOnlineResponse[].class);
        VendaOnlineAdapter adapter = new VendaOnlineAdapter();
        RecyclerView lista = lista(adapter);
        // setData comes before dispor because rows only exist as children after a layout pass.
        adapter.setData(Arrays.asList(pedidos));
        Iniciar.dispor(lista);

        View linha = lista.getChildAt(0);
        // The padded status_envio is expected trimmed and upper-cased, and the millisecond Z
        // timestamp is expected as day/month/year às hour:minute.
        assertEquals("Pedido #5|R$ 12,50|ENVIADO|03/05/2024 às 14:07|Cliente: Bia - 1198", textos(linha,
                R.id.txtPedido, R.id.txtValor, R.id.txtStatus, R.id.txtData, R.id.txtCliente));
        // The second order has no date and a blank client name; with no status_envio, its status
        // is expected as CANCELADO, taken from status.
        assertEquals("CANCELADO|Data não informada|Cliente: Não informado",
                textos(lista.getChildAt(1), R.id.txtStatus, R.id.txtData, R.id.txtCliente));
        TextView status = lista.getChildAt(1).findViewById(R.id.txtStatus);
        // The cancelled status is expected to get exactly this fill color in its GradientDrawable
        // background.
        assertEquals(0xFFDC2626, ((GradientDrawable) status.getBackground()).getColor().getDefaultColor());

        // With no listener set, the details button is expected to fall back to a toast naming the
        // order id.
        linha.findViewById(R.id.btnDetalhesPedidoOnline).performClick();
        assertEquals("Detalhes do pedido #5", ShadowToast.getTextOfLatestToast());

        List<VendaOnlineResponse> clicados = new ArrayList<>();
        adapter.setOnVendaOnlineClickListener(new VendaOnlineAdapter.OnVendaOnlineClickListener() {
            @Override public void onDetalhesClick(VendaOnlineResponse venda) { clicados.add(venda); }
            // The null marks a save click, so the list records which callback ran and for which
            // order.
            @Override public void onSalvarPdfClick(VendaOnlineResponse venda) { clicados.add(null); clicados.add(venda); }
        });
        lista.getChildAt(1).findViewById(R.id.btnDetalhesPedidoOnline).performClick();
        linha.findViewById(R.id.btnSalvarPdfPedidoOnline).performClick();
        // Expected sequence: details on row 1, then save on row 0, each passing the object bound
        // to that row.
        assertEquals(Arrays.asList(pedidos[1], null, pedidos[0]), clicados);
    }

    @Test
    public void produtoAdapterMostraValidadeEFiltra() {
        Produto[] produtos = new Gson().fromJson("["
                + "{nome: 'Leite', categoria: 'Laticínios', preco: 4.5, estoque: 30},"
                + "{nome: 'Bolo', categoria: 'Confeitaria', preco: 25, estoque: 8},"
                + "{nome: 'Arroz', categoria: 'Mercearia', preco: 27.9, estoque: 40, data_validade: '2099-12-31'},"
                + "{nome: 'Sal', categoria: 'Mercearia', preco: 2, estoque: 5, validadeMillis: 0}]", Produto[].class);
        // Expiry times are set relative to now after parsing, not in the JSON.
        produtos[0].validadeMillis = System.currentTimeMillis() - 2 * DIA;
        // The extra minute covers the time that passes before the row binds, keeping the remaining
        // time above five whole days.
        produtos[1].validadeMillis = System.currentTimeMillis() + 5 * DIA + 60_000;
        ProdutoAdapter adapter = new ProdutoAdapter();
        RecyclerView lista = lista(adapter);
        adapter.setData(Arrays.asList(produtos));
        Iniciar.dispor(lista);

        assertEquals("Bolo|Confeitaria|R$ 25,00|8", textos(lista.getChildAt(1),
                R.id.colNome, R.id.colCategoria, R.id.colPreco, R.id.colEstoque));
        assertChip(lista.getChildAt(0), "Vencido", R.color.vermelho_validade_bg);
        assertChip(lista.getChildAt(1), "Vence em 5 dias", R.color.amarelo_validade_bg);
        // The third product has only a far-future data_validade and is expected to show as valid;
        // a validadeMillis of 0 on the fourth is expected to mean no expiry.
        assertChip(lista.getChildAt(2), "Válido", R.color.verde_validade_bg);
        assertChip(lista.getChildAt(3), "Sem validade", R.color.divider);

        EditText busca = new EditText(contexto);
        adapter.attachSearch(busca);
        // The query is expected to be trimmed and matched case-insensitively, here against the
        // category; typing filters without any looper idle.
        busca.setText(" MERCE ");
        assertEquals("Arroz|Sal", nomes(Iniciar.dispor(lista)));
        busca.setText("bol");
        assertEquals("Bolo", nomes(Iniciar.dispor(lista)));
        busca.setText("");
        // An empty query is expected to bring all four products back.
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void vendaAdapterMostraVendaEFormaETotal() {
        VendaAdapter adapter = new VendaAdapter();
        RecyclerView lista = lista(adapter);
        adapter.setData(Arrays.asList(new Gson().fromJson(
                "[{id: 3, forma_pagamento: 'PIX', total: 1234.5}]", VendaResponse[].class)));

        // 1234.5 is expected with two decimals, a comma and no thousands separator.
        assertEquals("Venda #3|Forma: PIX • Total: R$ 1234,50",
                textos(Iniciar.dispor(lista).getChildAt(0), R.id.textProduto, R.id.textLinha2));
    }

    private RecyclerView lista(RecyclerView.Adapter<?> adapter) {
        // Built on the themed context so the rows inflate with the app's styles.
        RecyclerView lista = new RecyclerView(contexto);
        lista.setLayoutManager(new LinearLayoutManager(contexto));
        lista.setAdapter(adapter);
        return lista;
    }

    private void assertChip(View linha, String texto, int cor) {
        Chip chip = linha.findViewById(R.id.chipValidade);
        assertEquals(texto, chip.getText().toString());
        // The chip background is compared as a resolved color int from the same themed context.
        assertEquals(contexto.getColor(cor), chip.getChipBackgroundColor().getDefaultColor());
    }

    /**
     * Reads only laid-out children, so callers pass the list through dispor first.
     */
    private static String nomes(RecyclerView lista) {
        StringBuilder nomes = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) {
            nomes.append(i > 0 ? "|" : "").append(textos(lista.getChildAt(i), R.id.colNome));
        }
        return nomes.toString();
    }

    private static String textos(View linha, int... ids) {
        StringBuilder textos = new StringBuilder();
        for (int id : ids) {
            textos.append(textos.length() > 0 ? "|" : "").append(((TextView) linha.findViewById(id)).getText());
        }
        // Non-breaking spaces, as currency formatting can emit them, become plain spaces.
        return textos.toString().replace('\u00a0', ' ');
    }
}
