/*
 * Shows online orders in a RecyclerView. Each row has an order number, a BRL total, a reformatted
 * date, client text, a coloured status pill and two action buttons. setData copies the list, and
 * each bind computes the row text straight from the response fields. The status is chosen, trimmed
 * and uppercased, and that same text then picks the pill colour. Button clicks go to an optional
 * listener, with a Toast shown when none is set.
 */
package com.example.thot.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.R;
import com.example.thot.api.VendaOnlineResponse;
import com.google.android.material.button.MaterialButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VendaOnlineAdapter extends RecyclerView.Adapter<VendaOnlineAdapter.VH> {

    /**
     * Receives the order bound to the row whose button was tapped.
     */
    public interface OnVendaOnlineClickListener {
        void onDetalhesClick(VendaOnlineResponse venda);
        void onSalvarPdfClick(VendaOnlineResponse venda);
    }

    private final List<VendaOnlineResponse> data = new ArrayList<>();
    private final NumberFormat brl =
            NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    /**
     * May be null. The click lambdas read this field when clicked, not when bound, so setting or
     * replacing it after binding still takes effect.
     */
    private OnVendaOnlineClickListener listener;

    public void setOnVendaOnlineClickListener(OnVendaOnlineClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the adapter's own list. A null list clears all rows.
     */
    public void setData(List<VendaOnlineResponse> nova) {
        data.clear();
        if (nova != null) data.addAll(nova);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_venda_online, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        // The click lambdas below capture this item. Rebinding a recycled holder replaces both
        // listeners, so a tap always refers to the order bound last.
        VendaOnlineResponse v = data.get(position);

        h.txtPedido.setText("Pedido #" + v.id);
        h.txtValor.setText(brl.format(v.total));

        h.txtData.setText(formatarData(v.data_hora));
        h.txtCliente.setText(montarTextoCliente(v));

        String status = obterStatus(v);
        h.txtStatus.setText(status);
        aplicarEstiloStatus(h.txtStatus, status);

        // With no listener set, each button only shows a Toast naming the order.
        h.btnDetalhes.setOnClickListener(view -> {
            if (listener != null) {
                listener.onDetalhesClick(v);
            } else {
                Toast.makeText(view.getContext(),
                        "Detalhes do pedido #" + v.id,
                        Toast.LENGTH_SHORT).show();
            }
        });

        h.btnSalvarPdf.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSalvarPdfClick(v);
            } else {
                Toast.makeText(view.getContext(),
                        "Salvar PDF do pedido #" + v.id,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A blank name becomes "Não informado". The phone is appended untrimmed, and only when it is
     * not blank: name "  " and phone "123" give "Cliente: Não informado - 123".
     */
    private String montarTextoCliente(VendaOnlineResponse v) {
        String nome = v.cliente_nome;

        if (nome == null || nome.trim().isEmpty()) {
            nome = "Não informado";
        }

        String texto = "Cliente: " + nome;

        if (v.cliente_telefone != null && !v.cliente_telefone.trim().isEmpty()) {
            texto += " - " + v.cliente_telefone;
        }

        return texto;
    }

    /**
     * Gives status_envio priority over status, like getStatusParaResumo, but trims and uppercases
     * with Locale.ROOT. This lets the substring checks in aplicarEstiloStatus match whatever the
     * case or device locale. The fallback "SEM STATUS" contains no keyword and so gets the grey
     * pill.
     */
    private String obterStatus(VendaOnlineResponse v) {
        String status;

        if (v.status_envio != null && !v.status_envio.trim().isEmpty()) {
            status = v.status_envio.trim();
        } else if (v.status != null && !v.status.trim().isEmpty()) {
            status = v.status.trim();
        } else {
            status = "SEM STATUS";
        }

        return status.toUpperCase(Locale.ROOT);
    }

    /**
     * Normalises ISO-like text before parsing. Every "T" becomes a space, and everything from the
     * first "." is cut, which also drops any zone suffix after a fraction. So
     * "yyyy-MM-ddTHH:mm:ss.SSS" input parses as "yyyy-MM-dd HH:mm:ss". Text without seconds, or
     * any other parse failure, returns the original string unchanged.
     */
    private String formatarData(String dataOriginal) {
        try {
            if (dataOriginal == null || dataOriginal.trim().isEmpty()) {
                return "Data não informada";
            }

            String dataLimpa = dataOriginal.trim().replace("T", " ");

            if (dataLimpa.contains(".")) {
                dataLimpa = dataLimpa.substring(0, dataLimpa.indexOf("."));
            }

            // Parsing uses the default time zone, and the output adds the literal "às" between the
            // date and the time.
            SimpleDateFormat formatoEntrada =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            SimpleDateFormat formatoSaida =
                    new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", new Locale("pt", "BR"));

            Date data = formatoEntrada.parse(dataLimpa);

            if (data == null) {
                return dataOriginal;
            }

            return formatoSaida.format(data);

        } catch (Exception e) {
            return dataOriginal;
        }
    }

    /**
     * Matching is by substring on the uppercased status, in this order, so the first match wins:
     * a status containing both PAGO and CANC is shown green.
     */
    private void aplicarEstiloStatus(TextView textView, String status) {
        int cor;

        // IMPRESSO is tested before the pending and failure keywords. It shares its grey with the
        // no-match case, so only the green, amber and red groups stand out.
        if (status.contains("PAGO") || status.contains("APROV")) {
            cor = Color.parseColor("#16A34A");
        } else if (status.contains("IMPRESSO")) {
            cor = Color.parseColor("#64748B");
        } else if (status.contains("AGUARD") || status.contains("PEND")) {
            cor = Color.parseColor("#F59E0B");
        } else if (status.contains("CANC") || status.contains("RECUS") || status.contains("ERRO")) {
            cor = Color.parseColor("#DC2626");
        } else {
            cor = Color.parseColor("#64748B");
        }

        // A new drawable per call keeps each row's colour independent of other recycled rows.
        GradientDrawable fundo = new GradientDrawable();
        fundo.setColor(cor);
        fundo.setCornerRadius(10f);

        textView.setBackground(fundo);
        textView.setTextColor(Color.WHITE);
        // Padding and the corner radius above are raw pixels, not dp, so the pill's size varies
        // with screen density.
        textView.setPadding(12, 4, 12, 4);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds the row's text views and the two action buttons once, when the holder is created.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView txtPedido, txtValor, txtStatus, txtData, txtCliente;
        MaterialButton btnDetalhes, btnSalvarPdf;

        VH(@NonNull View itemView) {
            super(itemView);

            txtPedido = itemView.findViewById(R.id.txtPedido);
            txtValor = itemView.findViewById(R.id.txtValor);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtData = itemView.findViewById(R.id.txtData);
            txtCliente = itemView.findViewById(R.id.txtCliente);
            btnDetalhes = itemView.findViewById(R.id.btnDetalhesPedidoOnline);
            btnSalvarPdf = itemView.findViewById(R.id.btnSalvarPdfPedidoOnline);
        }
    }
}
