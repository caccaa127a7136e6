/*
 * Lists VendaResponse sales in a RecyclerView with a two-line row. setData replaces the adapter's
 * own copy and refreshes everything. Each bind shows the sale id as the title, and the payment
 * method and total as the detail line.
 */
package com.example.thot.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.R;
import com.example.thot.api.VendaResponse;

import java.util.ArrayList;
import java.util.List;

public class VendaAdapter extends RecyclerView.Adapter<VendaAdapter.ViewHolder> {

    private final List<VendaResponse> lista = new ArrayList<>();

    /**
     * Copies into the adapter's own list, so later edits to the caller's list do not change the
     * display until setData is called again. A null list clears the rows.
     */
    public void setData(List<VendaResponse> novaLista) {
        lista.clear();
        if (novaLista != null) lista.addAll(novaLista);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_venda, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        // The detail line uses String.format with the default locale, so 12.5 shows as "12,50" on
        // a pt-BR device and "12.50" on an en-US one. A null forma_pagamento is formatted as the
        // text "null".
        VendaResponse v = lista.get(pos);

        // Título simples: ID da venda
        h.textProduto.setText("Venda #" + v.id);

        // Linha 2: forma de pagamento e total
        h.textLinha2.setText(String.format("Forma: %s • Total: R$ %.2f",
                v.forma_pagamento, v.total));
    }


    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Holds the two text views found once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textProduto;   // usamos como título
        TextView textLinha2;    // usamos como detalhes

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textProduto = itemView.findViewById(R.id.textProduto);
            textLinha2  = itemView.findViewById(R.id.textLinha2);
        }
    }
}
