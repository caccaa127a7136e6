/*
 * Lists a company's online orders fetched from the API, with a summary of pending and printed
 * counts and a currency total, and lets each order be opened in a dialog or exported as a one-page
 * PDF into Downloads. onCreate resolves the company id and name from the intent, wires the
 * toolbar, views, list and refresh button, then starts the first load; each refresh tap repeats
 * that load. The Retrofit callback hides the spinner and then feeds the list to the adapter, the
 * summary and the empty-state view, while failures zero the summary and show a toast. The dialog
 * and the PDF share the helpers that substitute placeholder text for a missing client, phone,
 * status or date.
 */
package com.example.thot;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.api.ApiService;
import com.example.thot.api.RetrofitClient;
import com.example.thot.api.VendaOnlineResponse;
import com.example.thot.ui.VendaOnlineAdapter;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VendasOnlineActivity extends AppCompatActivity {

    /**
     * Sent to listarVendasOnline on every load; -1 means the extra was absent.
     */
    private int empresaId;
    /**
     * Never null once onCreate resolves it; shown as the first line of the details dialog and,
     * uppercased, as the PDF title.
     */
    private String empresaNome;

    private RecyclerView recyclerVendasOnline;
    private ProgressBar progressBarOnline;
    private TextView textEmptyOnline;
    private TextView textPendentesOnline;
    private TextView textImpressosOnline;
    private TextView textTotalOnline;
    private MaterialButton btnAtualizarOnline;

    private VendaOnlineAdapter adapter;

    /**
     * Shared by the summary, dialog and PDF so all show Brazilian real formatting, e.g. 1234.5
     * becomes R$ 1.234,50 with dot thousands and comma decimals.
     */
    private final NumberFormat moedaBR = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendas_online);

        // -1 is the marker for a missing empresa_id extra. The activity closes before any view or
        // request is set up.
        empresaId = getIntent().getIntExtra("empresa_id", -1);

        // The name is taken from "empresa_nome", else "nome_empresa", else the literal "Empresa";
        // a blank string counts as missing at each step.
        empresaNome = getIntent().getStringExtra("empresa_nome");

        if (empresaNome == null || empresaNome.trim().isEmpty()) {
            empresaNome = getIntent().getStringExtra("nome_empresa");
        }

        if (empresaNome == null || empresaNome.trim().isEmpty()) {
            empresaNome = "Empresa";
        }

        if (empresaId == -1) {
            Toast.makeText(this, "Empresa inválida", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // inicializarViews must run before configurarRecycler and configurarEventos because both
        // read the view fields; the load comes last since its callback touches the adapter and
        // views.
        configurarToolbar();
        inicializarViews();
        configurarRecycler();
        configurarEventos();
        carregarVendasOnline();
    }

    private void configurarToolbar() {
        MaterialToolbar topAppBar = findViewById(R.id.topAppBarOnline);

        // The toolbar is optional: without it no support action bar is set and there is no up
        // arrow.
        if (topAppBar != null) {
            setSupportActionBar(topAppBar);
            topAppBar.setTitle("Vendas Online");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // Routing the up arrow through the back dispatcher makes it behave exactly like the
            // system back action, including any registered back callbacks.
            topAppBar.setNavigationOnClickListener(v ->
                    getOnBackPressedDispatcher().onBackPressed()
            );
        }
    }

    private void inicializarViews() {
        recyclerVendasOnline = findViewById(R.id.recyclerVendasOnline);
        progressBarOnline = findViewById(R.id.progressBarOnline);
        textEmptyOnline = findViewById(R.id.textEmptyOnline);

        textPendentesOnline = findViewById(R.id.textPendentesOnline);
        textImpressosOnline = findViewById(R.id.textImpressosOnline);
        textTotalOnline = findViewById(R.id.textTotalOnline);

        btnAtualizarOnline = findViewById(R.id.btnAtualizarOnline);
    }

    private void configurarRecycler() {
        // One adapter lives for the whole activity; each reload replaces its contents through
        // setData instead of creating a new adapter.
        adapter = new VendaOnlineAdapter();

        adapter.setOnVendaOnlineClickListener(new VendaOnlineAdapter.OnVendaOnlineClickListener() {
            @Override
            public void onDetalhesClick(VendaOnlineResponse venda) {
                abrirDetalhesPedido(venda);
            }

            @Override
            public void onSalvarPdfClick(VendaOnlineResponse venda) {
                salvarPedidoPdf(venda);
            }
        });

        recyclerVendasOnline.setLayoutManager(new LinearLayoutManager(this));
        recyclerVendasOnline.setAdapter(adapter);
        recyclerVendasOnline.setHasFixedSize(true);
    }

    private void configurarEventos() {
        if (btnAtualizarOnline != null) {
            btnAtualizarOnline.setOnClickListener(v ->
                    carregarVendasOnline()
            );
        }
    }

    private void carregarVendasOnline() {
        // Disabling the refresh button while loading keeps taps from starting a second request
        // before the first answers.
        mostrarCarregando(true);

        ApiService api = RetrofitClient.getService();

        // Retrofit on Android delivers these callbacks on the main thread, which is why they
        // update views directly.
        api.listarVendasOnline(empresaId)
                .enqueue(new Callback<List<VendaOnlineResponse>>() {
                    @Override
                    public void onResponse(Call<List<VendaOnlineResponse>> call, Response<List<VendaOnlineResponse>> response) {
                        mostrarCarregando(false);

                        // A non-2xx reply or an empty body is treated like a network failure: the
                        // summary shows zeros and the list is hidden, though the adapter keeps
                        // whatever it held before.
                        if (!response.isSuccessful() || response.body() == null) {
                            mostrarErro("Falha ao carregar vendas online");
                            atualizarEstadoVazio(null);
                            atualizarResumo(null);
                            return;
                        }

                        List<VendaOnlineResponse> lista = response.body();

                        // mostrarCarregando(false) has just made the list visible;
                        // atualizarEstadoVazio runs after setData so an empty result swaps it back
                        // for the empty message.
                        adapter.setData(lista);
                        atualizarResumo(lista);
                        atualizarEstadoVazio(lista);
                    }

                    @Override
                    public void onFailure(Call<List<VendaOnlineResponse>> call, Throwable t) {
                        mostrarCarregando(false);

                        String erro;

                        // Some throwables carry no message, so a fixed text keeps the toast from
                        // reading "Erro: null".
                        if (t.getMessage() != null) {
                            erro = t.getMessage();
                        } else {
                            erro = "Falha de conexão";
                        }

                        mostrarErro("Erro: " + erro);
                        atualizarEstadoVazio(null);
                        atualizarResumo(null);
                    }
                });
    }

    /**
     * Status matching ignores case and other statuses only add to the total; e.g. PENDENTE 10.0,
     * impresso 5.5 and ENVIADO 2.0 give 1 pending, 1 printed and R$ 17,50. A null list shows 0, 0
     * and R$ 0,00.
     */
    private void atualizarResumo(List<VendaOnlineResponse> lista) {
        int pendentes = 0;
        int impressos = 0;
        double total = 0;

        if (lista != null) {
            for (VendaOnlineResponse venda : lista) {
                String status = venda.getStatusParaResumo();

                if (status.equalsIgnoreCase("PENDENTE")) {
                    pendentes++;
                } else if (status.equalsIgnoreCase("IMPRESSO")) {
                    impressos++;
                }

                total += venda.getTotal();
            }
        }

        if (textPendentesOnline != null) {
            textPendentesOnline.setText(String.valueOf(pendentes));
        }

        if (textImpressosOnline != null) {
            textImpressosOnline.setText(String.valueOf(impressos));
        }

        if (textTotalOnline != null) {
            textTotalOnline.setText(moedaBR.format(total));
        }
    }

    /**
     * The empty message and the list are always shown opposite to each other; null and an empty
     * list both count as empty.
     */
    private void atualizarEstadoVazio(List<VendaOnlineResponse> lista) {
        boolean vazio = lista == null || lista.isEmpty();

        if (textEmptyOnline != null) {
            textEmptyOnline.setVisibility(vazio ? View.VISIBLE : View.GONE);
        }

        if (recyclerVendasOnline != null) {
            recyclerVendasOnline.setVisibility(vazio ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When loading ends this only reveals the list and never re-shows the empty message, so
     * callers follow it with atualizarEstadoVazio to settle the final visibility.
     */
    private void mostrarCarregando(boolean carregando) {
        if (progressBarOnline != null) {
            progressBarOnline.setVisibility(carregando ? View.VISIBLE : View.GONE);
        }

        if (recyclerVendasOnline != null) {
            recyclerVendasOnline.setVisibility(carregando ? View.GONE : View.VISIBLE);
        }

        if (textEmptyOnline != null && carregando) {
            textEmptyOnline.setVisibility(View.GONE);
        }

        if (btnAtualizarOnline != null) {
            btnAtualizarOnline.setEnabled(!carregando);
        }
    }

    /**
     * Uses the same fallbacks as the PDF, so both outputs show identical placeholders for missing
     * data.
     */
    private void abrirDetalhesPedido(VendaOnlineResponse venda) {
        String cliente = normalizarTexto(venda.cliente_nome, "Não informado");
        String telefone = normalizarTexto(venda.cliente_telefone, "Não informado");
        String status = obterStatusPedido(venda);
        String data = formatarData(venda.data_hora);

        String mensagem =
                "Empresa: " + empresaNome + "\n\n" +
                        "Pedido: #" + venda.id + "\n" +
                        "Valor: " + moedaBR.format(venda.total) + "\n" +
                        "Status: " + status + "\n" +
                        "Data: " + data + "\n\n" +
                        "Cliente: " + cliente + "\n" +
                        "Telefone: " + telefone;

        new AlertDialog.Builder(this)
                .setTitle("Detalhes do Pedido")
                .setMessage(mensagem)
                .setPositiveButton("Fechar", null)
                .setNegativeButton("Salvar PDF", (dialog, which) -> salvarPedidoPdf(venda))
                .show();
    }

    /**
     * Draws a single 595 by 842 point page, the A4 size at 72 points per inch, top to bottom by
     * advancing y after each line, then writes it to the public Downloads folder.
     */
    private void salvarPedidoPdf(VendaOnlineResponse venda) {
        PdfDocument pdfDocument = new PdfDocument();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tituloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint destaquePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int pageWidth = 595;
        int pageHeight = 842;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                pageWidth,
                pageHeight,
                1
        ).create();

        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        // x is both the left margin and the right inset for rules and the total (pageWidth - x =
        // 555); y is the baseline of the next text line.
        int x = 40;
        int y = 60;

        String cliente = normalizarTexto(venda.cliente_nome, "Não informado");
        String telefone = normalizarTexto(venda.cliente_telefone, "Não informado");
        String status = obterStatusPedido(venda);
        String dataFormatada = formatarData(venda.data_hora);

        tituloPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        tituloPaint.setTextSize(22);
        tituloPaint.setTextAlign(Paint.Align.CENTER);

        destaquePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        destaquePaint.setTextSize(16);
        destaquePaint.setTextAlign(Paint.Align.LEFT);

        paint.setTextSize(13);
        paint.setTextAlign(Paint.Align.LEFT);

        // Centered on the page width because tituloPaint aligns CENTER; pageWidth / 2f is the
        // center point here, not the left margin x.
        canvas.drawText(empresaNome.toUpperCase(Locale.ROOT), pageWidth / 2f, y, tituloPaint);
        // Traced baselines: title 60, subtitle 86, rule 116, order 146, date 170, status 192, rule
        // 222, "Cliente" 252, name 276, phone 298, rule 328, total 368, footer 418, all well
        // within the 842-point height.
        y += 26;

        // The same paint is realigned for each use, so it is set back to LEFT before the
        // left-aligned detail lines that follow.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Pedido Online", pageWidth / 2f, y, paint);
        y += 30;

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawLine(x, y, pageWidth - x, y, paint);
        y += 30;

        canvas.drawText("Pedido: #" + venda.id, x, y, destaquePaint);
        y += 24;

        canvas.drawText("Data: " + dataFormatada, x, y, paint);
        y += 22;

        canvas.drawText("Status: " + status, x, y, paint);
        y += 30;

        canvas.drawLine(x, y, pageWidth - x, y, paint);
        y += 30;

        canvas.drawText("Cliente", x, y, destaquePaint);
        y += 24;

        canvas.drawText("Nome: " + cliente, x, y, paint);
        y += 22;

        canvas.drawText("Telefone: " + telefone, x, y, paint);
        y += 30;

        canvas.drawLine(x, y, pageWidth - x, y, paint);
        y += 40;

        // destaquePaint is restyled only after its left-aligned heading uses; RIGHT alignment at
        // pageWidth - x makes the total end at the right margin.
        destaquePaint.setTextSize(20);
        destaquePaint.setTextAlign(Paint.Align.RIGHT);

        canvas.drawText("Total: " + moedaBR.format(venda.total), pageWidth - x, y, destaquePaint);
        y += 50;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11);
        canvas.drawText("Documento gerado pelo aplicativo", pageWidth / 2f, y, paint);

        // The page must be finished before writeTo, which only writes finished pages.
        pdfDocument.finishPage(page);

        // The file name depends only on the order id; on the older storage path a second export
        // replaces the file because FileOutputStream truncates it.
        String nomeArquivo = "pedido_online_" + venda.id + ".pdf";

        try {
            OutputStream outputStream;

            // No Android 10+ o arquivo é criado em Downloads pelo MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, nomeArquivo);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        values
                );

                // insert can return null; the thrown exception is caught below and its message
                // shown in the error toast.
                if (uri == null) {
                    throw new Exception("Não foi possível criar o arquivo PDF.");
                }

                outputStream = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written straight into the public Downloads
                // directory by path.
                File pasta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File arquivo = new File(pasta, nomeArquivo);
                outputStream = new FileOutputStream(arquivo);
            }

            // openOutputStream may return null, and this check routes that case to the same error
            // toast.
            if (outputStream == null) {
                throw new Exception("Não foi possível abrir o arquivo PDF.");
            }

            // Closed even when writeTo throws, before the catch shows the error.
            try {
                pdfDocument.writeTo(outputStream);
            } finally {
                outputStream.close();
            }

            Toast.makeText(
                    this,
                    "PDF salvo em Downloads/" + nomeArquivo,
                    Toast.LENGTH_LONG
            ).show();

        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Erro ao salvar PDF: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        } finally {
            // Closing the document here releases it after success and after any failure.
            pdfDocument.close();
        }
    }

    /**
     * Prefers status_envio, then status, then "Sem status"; blank counts as missing. The summary
     * counts use getStatusParaResumo instead, so the two can differ.
     */
    private String obterStatusPedido(VendaOnlineResponse venda) {
        String status = venda.status_envio;

        if (status == null || status.trim().isEmpty()) {
            status = venda.status;
        }

        if (status == null || status.trim().isEmpty()) {
            status = "Sem status";
        }

        return status;
    }

    /**
     * Returns the trimmed value or the default, e.g. "  Ana " gives "Ana" and "   " gives the
     * default.
     */
    private String normalizarTexto(String valor, String padrao) {
        if (valor == null || valor.trim().isEmpty()) {
            return padrao;
        }

        return valor.trim();
    }

    /**
     * Every "T" becomes a space and everything from the first "." is cut, dropping fractional
     * seconds and any suffix after them, so a value shaped like yyyy-MM-ddTHH:mm:ss.fff is read as
     * yyyy-MM-dd HH:mm:ss and shown as dd/MM/yyyy às HH:mm. parse reads from the start and ignores
     * trailing text. No time zone conversion happens, and any failure returns the input unchanged.
     */
    private String formatarData(String dataOriginal) {
        try {
            if (dataOriginal == null || dataOriginal.trim().isEmpty()) {
                return "Data não informada";
            }

            String dataLimpa = dataOriginal.trim();
            dataLimpa = dataLimpa.replace("T", " ");

            if (dataLimpa.contains(".")) {
                dataLimpa = dataLimpa.substring(0, dataLimpa.indexOf("."));
            }

            SimpleDateFormat formatoEntrada = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
            );

            SimpleDateFormat formatoSaida = new SimpleDateFormat(
                    "dd/MM/yyyy 'às' HH:mm",
                    new Locale("pt", "BR")
            );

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
     * All load errors surface only as long toasts; the screen keeps its zeroed summary and empty
     * state.
     */
    private void mostrarErro(String mensagem) {
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
    }
}
