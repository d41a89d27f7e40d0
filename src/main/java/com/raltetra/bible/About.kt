/*
 * Shows the about screen: onCreate fills three text views with HTML (license plus privacy text,
 * acknowledgements, and a version and developer line), makes their links tappable, and wires three
 * click handlers. The rate button calls openStoreListing, which tries the store app first and
 * falls back to the web listing. The share button uses hasPackage to choose between sending the
 * store link straight to the com.facebook.katana app and opening a web sharer page. The translate
 * view starts an email send intent, and every handler reads packageName only when clicked.
 */
package com.raltetra.bible

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import et.tigrinya.tigrigna.bible.R

/**
 * The activity that displays basic information about this app.
 */
class About : BaseActivity() {
    /**
     * Reports whether a package is installed by asking the package manager for its info. Success
     * gives true; NameNotFoundException, thrown for an unknown name, is logged and gives false.
     */
    private fun hasPackage(packageName: String): Boolean {
        val manager = packageManager
        return try {
            manager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * @see android.app.Activity.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, otherwise they return null
        // and the non-null TextView assignments fail.
        this.setContentView(R.layout.activity_about)
        val licenseTV = findViewById<TextView>(R.id.licenseTV)
        val acknowledgementsTV = findViewById<TextView>(R.id.acknowledgements)
        // The license string resource and the inline privacy markup are joined into one HTML
        // string before conversion, so both appear in the same view.
        licenseTV.text = DpUtils.toHtmlText(
            getString(R.string.licence_texts)
                    + "</br>\n" +
                    "<small>" +
                        "<h4 style=\"text-align: center;\">Privacy Policy</h4>\n" +
        "\n" +
        "<p style=\"text-align: center;\">NORTHWIND (Contoso Labs)  &nbsp;built the Bible app as a ad-supported free app. " +
        "This SERVICE is provided by NORTHWIND STUDIO at no cost and is intended for use AS IS.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\"><strong>Information Collection</strong></p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">1) WE DO NOT COLLECT AND/OR TRANSFER ANY USER INFORMATION.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">2) The app uses third party services like Google analytics and Admob or other advertisement networks.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">3) We want to inform you that whenever you use our app, in case of an error or crashing of the app, " +
                "We may request you to send us log data regarding the problem or crash on your consent. This crash log data may include information " +
                "such as your devices&rsquo;s information like device name, operating system version, configuration of the app, the time and date of " +
                "your use of the Service, and other statistics.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">4) Our app requests permission to access your external storage and BOOT_COMPLETE. " +
                "These permissions are used only for right purpose and function in the app.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\"><strong>Children&rsquo;s Privacy</strong></p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">This app/services do not address anyone under the age of 13.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\"><strong>Changes to This Privacy Policy</strong></p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">We may update our Privacy Policy from time to time. Thus, you are advised to review " +
                "this page periodically for any changes. We will notify you of any changes by posting the new Privacy Policy on this page. " +
                "These changes are effective immediately, after they are posted on this page.</p>\n" +
        "\n" +
        "<p style=\"text-align: center;\"><strong>Contact Us</strong></p>\n" +
        "\n" +
        "<p style=\"text-align: center;\">If you have any questions or suggestions about our Privacy Policy, do not " +
                "hesitate to contact us at <a href=\"mailto:contact@northwind.example\">contact@northwind.example</a>.</p>")
        val acknowledgments = getString(R.string.acknowledgments)
        acknowledgementsTV.text = DpUtils.toHtmlText(acknowledgments)
        // autoLinkMask turns plain URLs, emails and similar text into links, while
        // LinkMovementMethod is what lets taps on link spans open them; without it links are drawn
        // but do not respond.
        licenseTV.linksClickable = true
        licenseTV.autoLinkMask = Linkify.ALL
        licenseTV.movementMethod = LinkMovementMethod.getInstance()
        val makerTV = findViewById<TextView>(R.id.maker_tv)
        // The version shown here is fixed text and is not read from the installed package.
        makerTV.text = Html.fromHtml("<p>v 1.3.4 <br/>"
                + "Developer: Fabrikam Studio")
        makerTV.linksClickable = true
        makerTV.autoLinkMask = Linkify.ALL
        makerTV.movementMethod = LinkMovementMethod.getInstance()
        val rateBtn = findViewById<View>(R.id.rate_btn)
        val translateView = findViewById<View>(R.id.translate)
        if ("tigrigna".equals("Amharic", ignoreCase = true)) translateView.visibility =
            View.GONE
        if ("tigrigna".equals("English", ignoreCase = true)) translateView.visibility =
            View.GONE
        // The package name is read at click time, so the listing opened is always this app's own.
        rateBtn.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                val appPackageName = packageName
                openStoreListing(appPackageName)
            }
        })
        translateView.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // Builds an email send intent whose subject is the package name prefixed with
                // TRANS:, for example TRANS: a.b for package a.b, and whose body is the
                // menu_for_translation string.
                val Email = Intent(Intent.ACTION_SEND)
                Email.data = Uri.parse("mailto:translations@northwind.example")
                Email.type = "text/plain"
                Email.putExtra(Intent.EXTRA_EMAIL, arrayOf("translations@northwind.example"))
                Email.putExtra(Intent.EXTRA_SUBJECT, "TRANS: " + packageName)
                Email.putExtra(Intent.EXTRA_TEXT, this@About.getString(R.string.menu_for_translation))
                startActivity(Email)
            }
        })
        val shareBtn = findViewById<View>(R.id.share_btn)
        shareBtn.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // The intent is pinned to that app with setPackage only when it is installed,
                // because pinning to a missing package would leave no activity to handle it.
                if (hasPackage("com.facebook.katana")) {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=" + packageName
                    )
                    sendIntent.setPackage("com.facebook.katana")
                    startActivity(sendIntent)
                } else {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://www.facebook.com/sharer/sharer.php?u="
                                        + "https://play.google.com/store/apps/details?id="
                                        + packageName
                            )
                        )
                    )
                }
            }
        })
    }

    fun openStoreListing(string: String) {
        val uri = Uri.parse("market://details?id=$string")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=" + string
                    )
                )
            )
        }
    }
}
