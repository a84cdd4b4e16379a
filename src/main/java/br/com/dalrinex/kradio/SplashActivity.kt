/*
 * Shows a splash screen that checks connectivity, fetches the station list for a fixed package
 * name from a remote panel API, and keeps only the stations whose ativo field is "1". load starts
 * the flow: with a connection it waits briefly, shows the progress indicator and calls loadData,
 * and without one it shows a retry dialog. loadData runs the request on the IO dispatcher, fills
 * stations on the main thread, then calls waitDone. waitDone either stores the first station in
 * AppSettings and opens MainActivity, or shows a second retry dialog. All coroutines share one
 * MainScope that onDestroy cancels.
 */
package br.com.dalrinex.kradio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.dalrinex.kradio.model.Station
import br.com.jireh.radioapp002.R
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import unnamed.NetworkUtils
import unnamed.PainelApi
import unnamed.PainelApiProvider

class SplashActivity : AppCompatActivity() {

    /**
     * Holds only active stations, and waitDone reads its size and first entry; it is never
     * cleared, but a retry can only be reached while it is still empty.
     */
    val stations = ArrayList<Station>()

    /**
     * Each access calls findViewById again, so these getters work only after setContentView in
     * onCreate.
     */
    private val sw_version get() = findViewById<TextView>(R.id.sw_version)
    private val loadProgressBar get() = findViewById<AVLoadingIndicatorView>(R.id.loadProgressBar)

    /** The request, the delays and the dialogs run here, and onDestroy cancels them. */
    private val scope = MainScope()

    private fun loadData(pacote: String) {

        val service: PainelApi = PainelApiProvider.painelService

        // The network call runs on the IO dispatcher, while the list is filled inside
        // withContext(Main), so stations is only written on the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                val response = service.fetchStations(pacote)

                withContext(Dispatchers.Main) {

                    // A non-successful response only logs its code and leaves stations empty,
                    // which makes waitDone show the no-station dialog.
                    if (response.isSuccessful) {
                        val body = response.body()
                        body?.let {
                            for (item in it.station) {
                                // Items with any other ativo value, such as "0", are skipped; if
                                // every item is skipped, the list stays empty.
                                if (item.ativo == "1") {

                                    // Arguments are passed by position, so their order must match
                                    // the Station constructor's parameter order.
                                    val station = Station(
                                        item.estacao,
                                        item.streaming,
                                        item.logomarca,
                                        item.background,
                                        item.slogan,
                                        item.whatsapp,
                                        item.telefone,
                                        item.email,
                                        item.website,
                                        item.studio,
                                        item.fanpage,
                                        item.fbid,
                                        item.instagram,
                                        item.twitter,
                                        item.youtube,
                                        item.promocao,
                                        item.aniversario,
                                        item.programacao,
                                        item.cor_background,
                                        item.cor_texto,
                                        item.ativo,
                                        item.arte,
                                        item.metadados,
                                        item.admob,
                                        item.cor_player,
                                        item.volume_bar,
                                        item.texto_sombra,
                                        item.bg_range,
                                        item.bg_controls,
                                        item.updtandroid,
                                        item.ticket
                                    )
                                    stations.add(station)
                                }

                            }
                        } ?: run {
                            Log.e("CLZ", "Não foram encontrados dados na consulta a API")
                        }

                    } else {
                        Log.e("CLZ", "Erro tipo: ${response.code()}")
                    }
                }
            } catch (e: HttpException) {
                Log.e("REQUEST", "Exception ${e.message}")
            } catch (e: Throwable) {
                Log.e("REQUEST", "Ops: algo deu errado...")
            }

            // Runs after success and failure alike, so a splash still open always leads either to
            // MainActivity or to the retry dialog.
            waitDone()
        }

    }

    /**
     * Called from the IO coroutine after the withContext block has finished, so it launches its UI
     * work on the main dispatcher.
     */
    private fun waitDone() {

        if (stations.size > 0) {

            // The first active station, in the order the API returned them, becomes the current
            // one.
            AppSettings.currentStation = stations[0]

            scope.launch(Dispatchers.Main) {
                // If the activity is destroyed during this 1500 ms hold, cancelling the scope also
                // stops the navigation.
                delay(1500)
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                loadProgressBar.hide()
                finish()
            }
        } else {
            // Reached after an empty body, an HTTP error, a caught exception or a list with no
            // active stations.
            scope.launch(Dispatchers.Main) {
                showNoStationDialog(this@SplashActivity)
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(R.style.SplashTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        sw_version.text = "Versão: 2.1"

        load()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {

        // Connectivity is checked only here, so when it fails no request is made until the user
        // retries.
        if (NetworkUtils.isConnected(this)) {

            scope.launch(Dispatchers.Main) {
                delay(300)
                loadProgressBar.show()

                // The package name sent to the API is a fixed string and is not read from the
                // context.
                val pacote = "br.com.jireh.radioapp002"
                loadData(pacote)
            }

        } else showNoDataDialog(this)
    }

    fun showNoDataDialog(ctx: Context) {

        val layoutInflater = LayoutInflater.from(ctx)

        val dialogoView: View = layoutInflater.inflate(R.layout.dialog_no_data, null, false)

        // The null listener and the handler set after show() keep the default auto-dismiss from
        // running; setCancelable(false) leaves Repetir as the only way to close the dialog.
        val dialog = AlertDialog.Builder(ctx, R.style.MyAlertDialogTheme)
            .setView(dialogoView)
            .setTitle("")
            .setCancelable(false)
            .setPositiveButton("Repetir", null)
            .show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                load()
                dialog.dismiss()
            }
        })
    }

    /**
     * Same as showNoDataDialog apart from its layout; Repetir reruns the whole load, including the
     * connectivity check.
     */
    fun showNoStationDialog(ctx: Context) {

        val layoutInflater = LayoutInflater.from(ctx)

        val dialogoView: View = layoutInflater.inflate(R.layout.dialog_no_station, null, false)

        val dialog = AlertDialog.Builder(ctx, R.style.MyAlertDialogTheme)
            .setView(dialogoView)
            .setTitle("")
            .setCancelable(false)
            .setPositiveButton("Repetir", null)
            .show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                load()
                dialog.dismiss()
            }
        })
    }
}
