/*
 * Runs the online-orders screen outside a device for a manual look. It starts the local HTTP
 * backend on a free port over a data file and points the app's API URL property at it. It then
 * opens VendasOnlineActivity with the company extras taken from system properties, waits for the
 * orders request to finish, and prints the title, the summary, the empty message and each laid-out
 * row. esperarCarga and dispor are public and static so the other tests reuse the same wait and
 * layout.
 */
package com.example.thot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.example.thot.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

/**
 * The start, not a test (surefire's default names leave it out): opens VendasOnlineActivity as
 * its host does, with the empresa_id and empresa_nome properties as extras, against the backend
 * stand-in on a free loopback port, and prints what the screen shows once loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void abrir() throws Exception {
        // Port 0 lets the system pick a free port; the data file defaults to stubs/dados.json when
        // the thot.dados property is unset.
        BackendStub backend = new BackendStub(0,
                Paths.get(System.getProperty("thot.dados", "stubs/dados.json")));
        // Must be set before the activity is built, since RetrofitClient reads the property on
        // each getService call and rebuilds its service when the URL differs.
        System.setProperty("thot.api.url", backend.url());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VendasOnlineActivity.class);
        // Without the property no empresa_id extra is added at all; a value that is not an integer
        // makes parseInt throw before the screen opens.
        if (System.getProperty("empresa_id") != null) {
            intent.putExtra("empresa_id", Integer.parseInt(System.getProperty("empresa_id")));
        }
        intent.putExtra("empresa_nome", System.getProperty("empresa_nome"));

        VendasOnlineActivity tela = Robolectric.buildActivity(VendasOnlineActivity.class, intent).setup().get();
        // setup() takes the activity up to resumed; a screen that finished itself during creation,
        // as with a missing company, has nothing loaded to print.
        if (!tela.isFinishing()) {
            esperarCarga(tela);
            System.out.println("== " + ((Toolbar) tela.findViewById(R.id.topAppBarOnline)).getTitle());
            System.out.println("Pendentes: " + texto(tela, R.id.textPendentesOnline)
                    + " | Impressos: " + texto(tela, R.id.textImpressosOnline)
                    + " | Total: " + texto(tela, R.id.textTotalOnline));
            if (tela.findViewById(R.id.textEmptyOnline).getVisibility() == View.VISIBLE) {
                System.out.println(texto(tela, R.id.textEmptyOnline));
            }
            RecyclerView lista = tela.findViewById(R.id.recyclerVendasOnline);
            for (int i = 0; i < lista.getChildCount(); i++) {
                View linha = lista.getChildAt(i);
                System.out.println("- " + texto(linha, R.id.txtPedido) + " | " + texto(linha, R.id.txtValor)
                        + " | " + texto(linha, R.id.txtStatus) + " | " + texto(linha, R.id.txtData)
                        + " | " + texto(linha, R.id.txtCliente));
            }
        }
        // Read even when the screen finished, so an error or invalid-company toast still reaches
        // the output.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        backend.parar();
    }

    /** Waits for the orders request to end, then lays the list out whole. */
    public static void esperarCarga(VendasOnlineActivity tela) throws InterruptedException {
        View progresso = tela.findViewById(R.id.progressBarOnline);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and stops as soon as the
        // progress bar is no longer visible; each idle runs whatever Retrofit posted to the main
        // looper. On timeout it goes on and lays out whatever rows are there.
        for (int i = 0; i < 500 && progresso.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dispor(tela.findViewById(R.id.recyclerVendasOnline));
    }

    /** Lays a list out tall enough for every row to be a child. */
    public static RecyclerView dispor(RecyclerView lista) {
        // Exact 1080 by 20000 pixel specs give the list room for the short lists used here, since
        // a RecyclerView only creates children for rows that fit; getChildAt then reaches each row
        // by its position.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        return lista;
    }

    private static CharSequence texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText();
    }

    /**
     * Searches the whole window's decor view, so ids in the toolbar and in the summary are both
     * found.
     */
    private static CharSequence texto(VendasOnlineActivity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }
}
