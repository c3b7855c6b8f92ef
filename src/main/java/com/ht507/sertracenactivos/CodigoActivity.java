package com.ht507.sertracenactivos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The scan screen: takes the code typed in, as a keyboard-wedge scanner types it ending with
 * Enter, and returns it to the caller in the extra "Codigo". The camera is not used here.
 */
public class CodigoActivity extends AppCompatActivity {

    EditText mEtCodigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codigo);
        setTitle("Escanee el código");

        mEtCodigo = findViewById(R.id.etCodigo);
        mEtCodigo.setOnEditorActionListener((v, actionId, event) -> {
            String codigo = mEtCodigo.getText().toString().trim();
            if (!TextUtils.isEmpty(codigo)) {
                Intent data = new Intent();
                data.putExtra("Codigo", codigo);
                setResult(RESULT_OK, data);
                finish();
            }
            return true;
        });
    }
}
