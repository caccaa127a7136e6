/*
 * Drives VendasOnlineActivity against the local HTTP backend. Each test writes the fixed data to a
 * fresh temp file, starts the server on a free port and points the API URL property at it. It then
 * opens the screen for a company, waits for the load and checks the toolbar, the
 * pending/printed/total summary, the empty message, the order rows, the details dialog and the
 * files saved to Downloads. Rewriting the temp file changes what the next request returns, since
 * the server rereads it on every request.
 */
package com.example.thot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class VendasOnlineActivityTest {

    /**
     * Company 1 has three orders, company 2 exists with none, and company 3 is absent. Order 8 has
     * a blank status_envio, and order 9 has no date, phone or client, which exercises the
     * fallbacks expected below.
     */
    private static final String DADOS = """
            {"usuarios": [], "produtos": [], "vendas": [],
             "empresas": [{"empresa_id": 1, "nome_fantasia": "Loja Azul"}, {"empresa_id": 2}],
             "vendas_online": [
              {"empresa_id": 1, "id": 7, "data_hora": "2026-03-05T14:07:09.120Z", "total": 10.5,
               "status": "PAGO", "status_envio": "pendente", "cliente_nome": "Ana", "cliente_telefone": "1199"},
              {"empresa_id": 1, "id": 8, "data_hora": "2026-03-06 09:00:00", "total": 20,
               "status": "IMPRESSO", "status_envio": " "},
              {"empresa_id": 1, "id": 9, "total": 5, "status": "CANCELADO"}]}
            """;

    private Path dados;
    private BackendStub backend;

    @Before
    public void iniciarBackend() throws Exception {
        dados = Files.createTempFile("dados", ".json");
        Files.writeString(dados, DADOS);
        backend = new BackendStub(0, dados);
        // Set before each screen is opened so the app's Retrofit client picks up this test's port.
        System.setProperty("thot.api.url", backend.url());
    }

    @After
    public void pararBackend() {
        backend.parar();
    }

    @Test
    public void semEmpresaAvisaEFecha() {
        // No extras at all, so the screen gets no company id.
        VendasOnlineActivity tela = Robolectric.buildActivity(VendasOnlineActivity.class).setup().get();

        assertEquals("Empresa inválida", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void backendForaDoArMostraErroEResumoZerado() throws Exception {
        // Binding a free loopback port and closing it at once leaves a port with nothing
        // listening, so the request fails to connect instead of getting an HTTP answer.
        try (ServerSocket fechado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("thot.api.url", "http://127.0.0.1:" + fechado.getLocalPort() + "/");
        }
        VendasOnlineActivity tela = abrir(1);

        // A connection failure is expected to give an "Erro: " toast, unlike the 404 case further
        // down, and to leave the summary at zero.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro: "));
        assertResumo(tela, "0", "0", "R$ 0,00");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.textEmptyOnline).getVisibility());

        Toolbar barra = tela.findViewById(R.id.topAppBarOnline);
        assertEquals("Vendas Online", barra.getTitle().toString());
        // The toolbar's navigation button is its ImageButton child; clicking it is expected to
        // finish the screen.
        for (int i = 0; i < barra.getChildCount(); i++) {
            if (barra.getChildAt(i) instanceof ImageButton) barra.getChildAt(i).performClick();
        }
        assertTrue(tela.isFinishing());
    }

    @Test
    public void mostraPedidosDaEmpresaEAtualizarRecarrega() throws Exception {
        VendasOnlineActivity tela = abrir(1);
        RecyclerView lista = tela.findViewById(R.id.recyclerVendasOnline);

        // The 20000-pixel layout from esperarCarga makes all three orders children, in the file's
        // order, so child 1 is order 8.
        assertEquals(3, lista.getChildCount());
        assertEquals("Pedido #8", texto(lista.getChildAt(1), R.id.txtPedido));
        // Worked summary: one pending (order 7, status_envio pendente) and one printed (order 8,
        // status IMPRESSO with a blank status_envio). The total 10.5 + 20 + 5 = 35.50 includes the
        // cancelled order.
        assertResumo(tela, "1", "1", "R$ 35,50");
        assertEquals(View.GONE, tela.findViewById(R.id.textEmptyOnline).getVisibility());
        assertEquals(View.VISIBLE, lista.getVisibility());

        // Turning order 7's status_envio into IMPRESSO moves it from pending to printed on reload,
        // giving 0 and 2 while the total stays 35.50.
        Files.writeString(dados, DADOS.replace("\"pendente\"", "\"IMPRESSO\""));
        tela.findViewById(R.id.btnAtualizarOnline).performClick();
        Iniciar.esperarCarga(tela);
        assertResumo(tela, "0", "2", "R$ 35,50");
    }

    @Test
    public void empresaSemPedidosOuDesconhecidaMostraMensagemVazia() throws Exception {
        // Company 2 exists but has no orders, so the empty list is expected to hide the
        // RecyclerView and show the message.
        VendasOnlineActivity semPedidos = abrir(2);
        assertEquals(View.VISIBLE, semPedidos.findViewById(R.id.textEmptyOnline).getVisibility());
        assertEquals(View.GONE, semPedidos.findViewById(R.id.recyclerVendasOnline).getVisibility());

        // Company 3 is not in empresas, so the backend answers 404. This is expected to give its
        // own toast, not the "Erro: " one, and a zeroed summary.
        VendasOnlineActivity desconhecida = abrir(3);
        assertEquals("Falha ao carregar vendas online", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, desconhecida.findViewById(R.id.textEmptyOnline).getVisibility());
        assertResumo(desconhecida, "0", "0", "R$ 0,00");
    }

    @Test
    public void detalhesMostraOPedido() throws Exception {
        VendasOnlineActivity tela = abrir(1);
        AlertDialog dialogo = detalhes(tela, 0);

        assertEquals("Detalhes do Pedido", texto(dialogo.getWindow().getDecorView(), R.id.alertTitle));
        // Status is expected to show order 7's status_envio, and the timestamp with milliseconds
        // and a Z suffix is expected as day/month/year and hour:minute.
        assertEquals("Empresa: Loja Azul\n\nPedido: #7\nValor: R$ 10,50\nStatus: pendente\n"
                        + "Data: 05/03/2026 às 14:07\n\nCliente: Ana\nTelefone: 1199",
                texto(dialogo.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void salvarPdfDaLinhaEDosDetalhes() throws Exception {
        VendasOnlineActivity tela = abrir(1);

        // The first save is expected to create Downloads entry 1 and the next one entry 2, which
        // is how arquivoSalvo and the registered stream below find them.
        linha(tela, 0).findViewById(R.id.btnSalvarPdfPedidoOnline).performClick();
        assertEquals("PDF salvo em Downloads/pedido_online_7.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals("LOJA AZUL\nPedido Online\nPedido: #7\nData: 05/03/2026 às 14:07\nStatus: pendente\n"
                + "Cliente\nNome: Ana\nTelefone: 1199\nTotal: R$ 10,50\nDocumento gerado pelo aplicativo\n",
                arquivoSalvo(tela, 1));

        // The dialog's negative button saves the PDF too; AlertDialog runs button listeners
        // through a posted message, so the looper is idled before the toast is read.
        detalhes(tela, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PDF salvo em Downloads/pedido_online_8.pdf", ShadowToast.getTextOfLatestToast());
        String pdf = arquivoSalvo(tela, 2);
        // Order 8 has no client fields, so both are expected as Não informado; its status shows
        // IMPRESSO.
        assertTrue(pdf, pdf.contains("Pedido: #8\nData: 06/03/2026 às 09:00\nStatus: IMPRESSO\n"
                + "Cliente\nNome: Não informado\nTelefone: Não informado\nTotal: R$ 20,00\n"));

        // Storage full: the write fails, the error is shown and the stream is still closed.
        boolean[] fechado = {false};
        // Entry 3 is the URI the third save is expected to receive, so that save writes into this
        // stream instead of the resolver's default one.
        shadowOf(tela.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "3"), new OutputStream() {
                    @Override public void write(int b) throws IOException { throw new IOException("Disco cheio"); }
                    @Override public void close() { fechado[0] = true; }
                });
        linha(tela, 2).findViewById(R.id.btnSalvarPdfPedidoOnline).performClick();
        // The exception's message is expected appended to the toast text.
        assertEquals("Erro ao salvar PDF: Disco cheio", ShadowToast.getTextOfLatestToast());
        assertTrue(fechado[0]);
    }

    /**
     * Passes the company name along with the id and waits as Iniciar does, so the rows and the
     * summary are ready when the screen is returned.
     */
    private static VendasOnlineActivity abrir(int empresaId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VendasOnlineActivity.class)
                .putExtra("empresa_id", empresaId)
                .putExtra("empresa_nome", "Loja Azul");
        VendasOnlineActivity tela = Robolectric.buildActivity(VendasOnlineActivity.class, intent).setup().get();
        Iniciar.esperarCarga(tela);
        return tela;
    }

    private static View linha(VendasOnlineActivity tela, int posicao) {
        return ((RecyclerView) tela.findViewById(R.id.recyclerVendasOnline)).getChildAt(posicao);
    }

    private static AlertDialog detalhes(VendasOnlineActivity tela, int posicao) {
        linha(tela, posicao).findViewById(R.id.btnDetalhesPedidoOnline).performClick();
        // The latest dialog Robolectric has seen, which is the one opened by this click as long as
        // nothing else opened a dialog after it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The n-th file saved to Downloads, read back through the ContentResolver. */
    private static String arquivoSalvo(VendasOnlineActivity tela, int n) throws Exception {
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(n));
        try (InputStream entrada = tela.getContentResolver().openInputStream(uri)) {
            // Non-breaking spaces, which currency formatting can put after R$, are replaced so the
            // expectations can use plain spaces.
            return new String(entrada.readAllBytes(), StandardCharsets.UTF_8).replace('\u00a0', ' ');
        }
    }

    private static void assertResumo(VendasOnlineActivity tela, String pendentes, String impressos, String total) {
        View raiz = tela.getWindow().getDecorView();
        assertEquals(pendentes, texto(raiz, R.id.textPendentesOnline));
        assertEquals(impressos, texto(raiz, R.id.textImpressosOnline));
        assertEquals(total, texto(raiz, R.id.textTotalOnline));
    }

    private static String texto(View raiz, int id) {
        // The same non-breaking-space replacement, so row and summary texts compare with plain
        // spaces.
        return ((TextView) raiz.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
