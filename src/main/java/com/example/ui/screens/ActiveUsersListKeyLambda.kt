package com.example.ui.screens
