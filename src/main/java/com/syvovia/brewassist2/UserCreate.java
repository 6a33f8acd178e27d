/*
 * Collects a username, password and email, checks them locally, and passes them to
 * Update.createAccount when every check passes. Problems are gathered into one message and shown
 * together as a toast, so the user sees every missing field at once. The activity is an
 * Update.OnLoginListener, and its onLogin finishes with RESULT_OK and a Login flag in a result
 * intent tagged with Type "Login".
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class UserCreate extends Activity implements Update.OnLoginListener{
    Context ctx = this;
    HttpData login;
    Handler handler;   
    Intent intent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_create);
        
        intent.putExtra("Type", "Login");
        
        Button cmdCreate = (Button)findViewById(R.id.btnCreate);
        cmdCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText username = (EditText)findViewById(R.id.txtUsername);
                EditText password = (EditText)findViewById(R.id.txtPassword);
                EditText email = (EditText)findViewById(R.id.txtEmail);

                // Each failed check appends a line ending in a newline, and the trim below drops
                // the last newline before the toast shows.
                String message = "";                
                if (username.getText().toString().equals("")){
                    message = "Please enter a username.\n";
                }
                if (password.getText().toString().equals("")){
                    message = message + "Please enter a password.\n";
                }
                // An empty email gets only the "enter an email" line; the validity check runs only
                // on non-empty text.
                if (email.getText().toString().equals("")){
                    message = message + "Please enter an email address.\n";
                }else{
                    if (checkEmail(email.getText().toString()) == false){
                        message = message + "Please enter a valid email address.\n"; 
                    }
                }
                
                if (message.length() > 0){
                    Toast.makeText(ctx, message.trim(), Toast.LENGTH_LONG).show();                    
                }else{
                    Update network = new Update(ctx);
                    network.createAccount(username.getText().toString(),
                                    password.getText().toString(),
                                    email.getText().toString());                
                }               
            }
        });
    }

    private boolean checkEmail(String address){
        boolean retval = true;
        int isAtInEmail = address.indexOf("@");
        if (isAtInEmail > 0){
            // The search starts at the "@" itself, which is never a ".", so only characters after
            // it count.
            if (address.indexOf(".", isAtInEmail) < 0){
                retval = false;
            }                       
        }else{
            retval = false;
        }

        return retval;   
    }

    /**
     * Puts Login true on the shared intent, which already holds Type "Login", and returns it to
     * the caller as RESULT_OK.
     */
    @Override
    public void onLogin() {
        intent.putExtra("Login", true);      
        setResult(RESULT_OK, intent);
        finish();
    }
    
}
