package com.example.ui.screens

import android.webkit.WebViewClient

// Plain client so that page navigation stays inside the WebView.
class StudioWebViewClient : WebViewClient()
