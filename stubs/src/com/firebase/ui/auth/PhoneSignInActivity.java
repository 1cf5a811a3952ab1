// Stand-in for FirebaseUI Auth's phone sign-in screen: the typed number is signed in, with no code sent.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class PhoneSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText phone = new EditText(this);
        phone.setHint("Phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn(phone.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phone);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn(String phoneNumber) {
        if (phoneNumber.isEmpty()) {
            return;
        }
        // Any non-blank text is taken as the number, with no format check, which Firebase phone
        // sign-in would make.
        FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
