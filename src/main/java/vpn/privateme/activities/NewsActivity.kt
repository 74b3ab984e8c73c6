/*
 * Shows one news item chosen by the "news_index" integer from the launching intent, looked up by
 * identity in NewsManager.news. Each onResume resets a retry counter, subscribes to
 * NewsManager.isWorkingNow and calls findNews. On a miss, findNews asks NewsManager.shared.all()
 * to refetch. When the flag changes back to not working, the callback runs findNews again against
 * the refreshed list, and a progress HUD covers the wait. setupNews fills the views from the found
 * item, or blanks them when there is none. onPause unsubscribes.
 */
package vpn.privateme.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.databinding.Observable

import com.bumptech.glide.Glide
import com.kaopiz.kprogresshud.KProgressHUD

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.NewsManager
import vpn.privateme.models.News
import vpn.privateme.views.ColorsButtons

class NewsActivity: BaseModalActivity() {
    private lateinit var progressDialog: KProgressHUD
    /**
     * Height in dp for the image view when an item has no image; it is scaled by display density,
     * so 40 at density 2.0 gives 80 px.
     */
    private val imageInvisibleHeight = 40

    var news: News? = null
    /**
     * Stays -1 until onCreate reads the intent extra, which falls back to 0 when missing.
     */
    private var identity = -1
    private var isSeparateWindow  = false
    /**
     * Counts refetches requested since the last onResume; findNews gives up once this passes 2.
     */
    private var counter = 0

    /**
     * Fires on every change of the flag and switches to runOnUiThread before any view is touched.
     */
    private val netWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            if (sender != null) {
                runOnUiThread { updateUIOnNetworking() }
            }
        }
    }

    fun updateUIOnNetworking() {
        // While a fetch runs, the HUD is shown once; when it ends, the lookup is retried against
        // the new list.
        if (NewsManager.isWorkingNow.get() == true) {
            if (!progressDialog.isShowing) progressDialog.show()
        } else {
            if (news != null) progressDialog.dismiss()
            findNews()
        }
    }

    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundResource(ColorsButtons.profileBgColor())
        findViewById<TextView>(R.id.newsDescriptionView).setTextColor(resources.getColor(ColorsButtons.newMessageColor()))
    }

    private fun setupNews() {
        // Opening this screen clears the unread count even if no item was found.
        NewsManager.unreadCounter = 0
        news?.apply {
            findViewById<TextView>(R.id.newsTitleView).text = title
            findViewById<TextView>(R.id.newsDescriptionView).text = message
            findViewById<TextView>(R.id.newsUpdateView).text = L.localize("Updated")
            findViewById<TextView>(R.id.newsDateView).text = date()

            if (this.isImagePresent()) {
                Glide.with(this@NewsActivity).load(imageUrl()).into(findViewById<ImageView>(R.id.newsImageView))
                findViewById<RelativeLayout>(R.id.blur).setBackgroundResource(R.drawable.blur)
            } else {
                findViewById<ImageView>(R.id.newsImageView).setBackgroundResource(R.color.colorPrimary)
                // Converts the dp constant to pixels for the shrunken image view.
                val scale: Float = this@NewsActivity.resources.displayMetrics.density
                val imageView = findViewById<ImageView>(R.id.newsImageView)
                val layoutParams = imageView.layoutParams
                layoutParams.height = (imageInvisibleHeight * scale).toInt()
                imageView.layoutParams = layoutParams
                findViewById<RelativeLayout>(R.id.blur).setBackgroundResource(R.color.transparent)
            }
        } ?: run {
            findViewById<TextView>(R.id.newsTitleView).text = ""
            findViewById<TextView>(R.id.newsDescriptionView).text = ""
            findViewById<TextView>(R.id.newsUpdateView).text = ""
            findViewById<TextView>(R.id.newsDateView).text = ""
        }
        if (news != null) progressDialog.dismiss()
    }

    override fun setupLocalization() {
        setupNews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        progressDialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        intent.apply {
            // This action marks a standalone launch, which makes back go to TabBarActivity instead
            // of finishing.
            isSeparateWindow = action == ".MainActivity"
            identity = getIntExtra("news_index", 0)
        }

        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
    }

    private fun findNews() {
        if (news != null) {
            return
        }
        // After three fetches with no match, fetching stops: a separate window shows the first
        // item instead, if there is one.
        if (counter > 2) {
            if (isSeparateWindow) news = NewsManager.news.firstOrNull()
            // Outside a separate window, news is still null here, so setupNews blanks the views.
            setupNews()
            progressDialog.dismiss()
            return
        }
        NewsManager.news.forEach {news ->
            if (news.identity == identity) {
                this.news = news
                setupNews()
                // Leaves findNews itself, not just the lambda, so no counter increment or refetch
                // follows a match.
                return
            }
        }

        // that means that that news is new and actual news list is old, need to fetch news again
        counter++
        NewsManager.shared.all()
    }

    override fun onResume() {
        super.onResume()
        // Gives each resume a fresh set of three refetch attempts.
        counter = 0
        NewsManager.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
        findNews()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the subscription in onResume, so a paused screen gets no view updates.
        NewsManager.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
    }

    override fun onBackPressed() {
        if (isSeparateWindow) startActivity(Intent(this, TabBarActivity::class.java))
        else super.onBackPressed()
    }
}
