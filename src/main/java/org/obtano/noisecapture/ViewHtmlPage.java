/*
 * Loads the URL of the pagetosee extra in a WebView with JavaScript and file access enabled. Each
 * time a page finishes loading, a report object is attached: SolutionsHtml when the URL equals the
 * solutions report string, ReportHtml otherwise. The print item saves that report as PDF once one
 * exists.
 */
package org.obtano.noisecapture;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.obtano.noisecar.ReportHtml;
import org.obtano.noisecar.SolutionsHtml;

/**
 * Shows a report page (extra "pagetosee", title "titletosee") filled from the server once loaded;
 * its print item saves it as PDF.
 */
public class ViewHtmlPage extends MainActivity {
    public String url;
    public WebView webView;
    private ReportHtml report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_html);
        url = getIntent().getStringExtra("pagetosee");
        if (getIntent().hasExtra("titletosee")) setTitle(getIntent().getStringExtra("titletosee"));
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                // This runs again for every later page finished in the WebView, and each time
                // replaces report with a new one.
                report = url.equals(getString(R.string.url_report_solutions))
                        ? new SolutionsHtml().invoke(ViewHtmlPage.this).setReport(webView)
                        : new ReportHtml().invoke(ViewHtmlPage.this).setReport(webView);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compare, menu);
        // The compare screen's menu is reused here with its settings item hidden.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the first page finishes, report is null and the item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_print && report != null) {
            report.savePdf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
