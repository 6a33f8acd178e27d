/*
 * Shows a login form and returns a result to the activity that started it. Cancel finishes with
 * RESULT_CANCELED. Login hands the entered credentials to Update and finishes with RESULT_OK only
 * when onLogin is called back. Both results reuse one intent carrying Type=Login, and a successful
 * login adds Login=true.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Login extends Activity implements Update.OnLoginListener
{
	Context ctx = this;
	Intent intent = new Intent();

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login);
        
        intent.putExtra("Type","Login");
        
        Button cmdCancel = (Button) findViewById(R.id.btnCanel);
        cmdCancel.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			// No login
    			setResult(RESULT_CANCELED, intent);
    			finish();
    		}
    	});
        
        Button cmdLogin = (Button) findViewById(R.id.btnLogin);
        cmdLogin.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			checkLogin();
    		}
    	});
        
        Button cmdCreateAccount = (Button) findViewById(R.id.btnRegister);
        cmdCreateAccount.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			Intent CreateAccount = new Intent(getApplicationContext(),UserCreate.class);
    			// FLAG_ACTIVITY_FORWARD_RESULT passes the account-creation result to whoever
    			// started this activity, since this activity finishes right away.
    			CreateAccount.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    			startActivity(CreateAccount);
    			finish();
    		}
    	});
    }
	
	private boolean checkLogin()
	{
		Update network = new Update(ctx);
		EditText username = (EditText)findViewById(R.id.txtUsername);
		EditText password = (EditText)findViewById(R.id.txtPassword);
		// checkLogin returns true whatever happens; the success result is set only in onLogin.
		network.doLogin(username.getText().toString(), password.getText().toString());
		return true;
	}

	@Override
	public void onLogin()
	{
        intent.putExtra("Login",true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
