package com.example.consentapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.didomi.sdk.Didomi;

/** The app's screen: the SDK shows its consent notice over it when consent must be collected. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Didomi.getInstance().setupUI(this);
    }
}
