/*
 * Collects an IP and a port from two fields and posts them to the handler given at construction. A
 * click on connect checks the IP first, then the port. For the first empty field it shows a toast
 * and keeps the dialog open. Only when both are filled does it send message 9 and dismiss. The
 * port is sent as unchecked text, so the receiver has to parse it.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quanovex.gprintnew.R;

/**
 * Asks for the printer's IP address and port, and sends them to the handler as message 9 with
 * the strings "Ip" and "Port".
 */
public class WifiParameterConfigDialog extends Dialog {
    private Handler mHandler;

    public WifiParameterConfigDialog(Activity activity, Handler handler) {
        super(activity);
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wifi_config_title);
        setContentView(R.layout.wifi_config);
        final EditText ipEdit = findViewById(R.id.wifi_ip);
        final EditText portEdit = findViewById(R.id.wifi_port);
        findViewById(R.id.wifi_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipEdit.getText().toString();
                String port = portEdit.getText().toString();
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(getContext(), R.string.wifi_ip_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(port)) {
                    Toast.makeText(getContext(), R.string.wifi_port_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Message.obtain binds the message to mHandler, so sendToTarget delivers it to
                // that handler.
                Message msg = Message.obtain(mHandler, 9);
                Bundle data = new Bundle();
                data.putString("Ip", ip);
                data.putString("Port", port);
                msg.setData(data);
                msg.sendToTarget();
                // Reached only after both checks pass and the message is sent, so an empty field
                // never closes the dialog.
                dismiss();
            }
        });
    }
}
