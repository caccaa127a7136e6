/*
 * Displays products as table rows in a RecyclerView, with an optional live text filter and an
 * expiry chip on each row. setData fills both an unfiltered list and a visible list. The watcher
 * from attachSearch rebuilds the visible list from the unfiltered one on every edit. Binding and
 * item count read only the visible list, so adapter positions always index the filtered view. Each
 * row's chip colour comes from the days left until expiry, computed from either of two date
 * fields.
 */
package com.example.thot.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.R;
import com.example.thot.model.Produto;
import com.google.android.material.chip.Chip;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProdutoAdapter extends RecyclerView.Adapter<ProdutoAdapter.VH> {

    /**
     * base keeps every product from the last setData. visivel is the subset shown, so filtering
     * never loses items and clearing the query restores them all.
     */
    private final List<Produto> base = new ArrayList<>();
    private final List<Produto> visivel = new ArrayList<>();
    private final NumberFormat moeda =
            NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * Resets both lists, so an active filter is dropped until the next text change, even if the
     * search field still holds a query. A null list empties the table.
     */
    public void setData(List<Produto> itens) {
        base.clear(); visivel.clear();
        if (itens != null) { base.addAll(itens); visivel.addAll(itens); }
        notifyDataSetChanged();
    }

    /**
     * Each call adds another watcher to et. The watcher is returned so the caller can later pass
     * it to removeTextChangedListener.
     */
    public TextWatcher attachSearch(EditText et) {
        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased with the default locale, and matching is a
                // case-insensitive substring test on name or category. "  leite " becomes "leite"
                // and matches a product named "Leite Integral".
                String q = s.toString().trim().toLowerCase();
                visivel.clear();
                if (q.isEmpty()) {
                    visivel.addAll(base);
                } else {
                    for (Produto p : base) {
                        // A null name or category becomes "" so it can never match a non-empty
                        // query.
                        String nomeLower = p.nome == null ? "" : p.nome.toLowerCase();
                        String cat = p.categoria == null ? "" : p.categoria.toLowerCase();
                        if (nomeLower.contains(q) || cat.contains(q)) visivel.add(p);
                    }
                }
                notifyDataSetChanged();
            }
        };
        et.addTextChangedListener(tw);
        return tw;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_produto_tabela, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Produto p = visivel.get(pos);

        h.colNome.setText(p.nome != null ? p.nome : "");
        h.colCategoria.setText(p.categoria != null ? p.categoria : "");
        h.colPreco.setText(moeda.format(p.preco));
        h.colEstoque.setText(String.valueOf(p.estoque));

        // ===========================
        //  CHIP DE STATUS DA VALIDADE
        // ===========================
        Long validadeMillis = resolveValidadeMillis(p);

        if (validadeMillis != null && validadeMillis > 0) {
            long hoje = System.currentTimeMillis();

            // toDays truncates toward zero, so being 12 hours past the date (-43,200,000 ms) gives
            // 0 days and a yellow chip. Only more than a full day past (below -86,400,000 ms)
            // gives a negative count and the expired chip.
            long diasRestantes = TimeUnit.MILLISECONDS.toDays(validadeMillis - hoje);

            if (diasRestantes < 0) {
                h.chipValidade.setText(R.string.validade_vencido);
                h.chipValidade.setChipBackgroundColorResource(R.color.vermelho_validade_bg);

            } else if (diasRestantes <= 10) {
                h.chipValidade.setText(h.itemView.getContext()
                        .getString(R.string.validade_vencendo, diasRestantes));
                h.chipValidade.setChipBackgroundColorResource(R.color.amarelo_validade_bg);

            } else {
                h.chipValidade.setText(R.string.validade_ok);
                h.chipValidade.setChipBackgroundColorResource(R.color.verde_validade_bg);
            }

        } else {
            // Reached when neither date field gives a positive timestamp, including when the text
            // fails to parse.
            h.chipValidade.setText(R.string.validade_indefinida);
            h.chipValidade.setChipBackgroundColorResource(R.color.divider);
        }
    }

    @Override
    public int getItemCount() { return visivel.size(); }

    // -------- Helpers --------

    private Long resolveValidadeMillis(@NonNull Produto p) {
        // A positive validadeMillis wins over data_validade. Zero or negative values are treated
        // as absent and fall through to the text field.
        if (p.validadeMillis != null && p.validadeMillis > 0) return p.validadeMillis;

        if (p.data_validade != null && !p.data_validade.trim().isEmpty()) {
            try {
                // A new formatter is built per call. It parses in the default time zone, so the
                // result is local midnight of that day. It is lenient by default, so an
                // out-of-range month or day can roll over instead of failing. Any parse exception
                // is swallowed and ends in null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return sdf.parse(p.data_validade.trim()).getTime();
            } catch (Exception ignored) { }
        }
        return null;
    }

    // -------- ViewHolder --------
    static class VH extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once per holder and reused across binds.
         */
        final TextView colNome, colCategoria, colPreco, colEstoque;
        final Chip chipValidade;
        VH(@NonNull View v) {
            super(v);
            colNome = v.findViewById(R.id.colNome);
            colCategoria = v.findViewById(R.id.colCategoria);
            colPreco = v.findViewById(R.id.colPreco);
            colEstoque = v.findViewById(R.id.colEstoque);
            chipValidade = v.findViewById(R.id.chipValidade);
        }
    }
}
