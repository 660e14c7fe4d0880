package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;

/**
 * The rider's chat with the driver of a ride. Opened from the active ride, or from a chat push
 * (with the ride id, and the reply typed into the notification, if any).
 */
public class ChatActivity extends BaseActivity {

    private static final String EXTRA_RIDE_ID = "com.lantara.android.extra.RIDE_ID";
    private static final String EXTRA_OPENED_DIRECTLY = "OpenedDirectly";
    private static final String KEY_VOICE_REPLY = "extra_voice_reply";

    private String mRideId;
    private ArrayAdapter<String> mAdapter;
    private EditText mMessageView;
    private ProgressDialog mProgressDialog;

    /**
     * A chat push for this ride arrived while the chat is open (the push shows no notification
     * then), so the messages are loaded again.
     */
    private BroadcastReceiver mNewChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mRideId.equals(intent.getStringExtra("com.lantara.android.extra.PUSHOBJECT_ID"))) {
                doGetMessages();
            }
        }
    };

    public static Intent newIntent(Context context, RiderRide ride) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_RIDE_ID, ride.getId());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        mRideId = getIntent().getStringExtra(EXTRA_RIDE_ID);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView messagesView = (ListView) findViewById(R.id.lv_chat_messages);
        messagesView.setAdapter(mAdapter);

        mMessageView = (EditText) findViewById(R.id.et_chat_message);
        findViewById(R.id.b_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mMessageView.getText().toString();
                if (!TextUtils.isEmpty(message)) {
                    doSendMessage(message);
                }
            }
        });

        setToolbarBack();

        // A reply typed into the chat notification is sent first; its answer holds the messages.
        Bundle reply = RemoteInput.getResultsFromIntent(getIntent());
        if (reply != null && !TextUtils.isEmpty(reply.getCharSequence(KEY_VOICE_REPLY))) {
            doSendMessage(reply.getCharSequence(KEY_VOICE_REPLY).toString());
        } else {
            doGetMessages();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewChatReceiver,
                new IntentFilter("com.lantara.android.action.NEWCHAT"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewChatReceiver);
    }

    @Override
    public void finish() {
        // Opened from a notification, there is no screen behind this one: go to the main screen.
        if (getIntent().getBooleanExtra(EXTRA_OPENED_DIRECTLY, false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }

    private void showMessages(Chat chat) {
        mAdapter.clear();
        if (chat.getMessages() != null) {
            for (Chat.Message message : chat.getMessages()) {
                String sender = getString(UserUtils.isCurrentUser(this, message.getSender()) ?
                        R.string.chat_me : R.string.chat_driver);
                mAdapter.add(sender + ": " + message.getMessage());
            }
        }
    }

    private void doGetMessages() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Response.Listener<Chat> listener = new Response.Listener<Chat>() {
                    @Override
                    public void onResponse(Chat chat) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        showMessages(chat);
                    }
                };

                String token = SessionUtils.getAccessToken(ChatActivity.this);
                // The messages path holds the rider's own user id after the ride id.
                String userId = UserUtils.getUser(ChatActivity.this).getId();
                VolleyHelper.getInstance(ChatActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(ChatActivity.this)
                                .BuildGetMessagesRiderRequest(token, mRideId, userId, listener, mErrorListener)
                                .setTag(ChatActivity.this));
            }
        });
    }

    private void doSendMessage(final String message) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Response.Listener<Chat> listener = new Response.Listener<Chat>() {
                    @Override
                    public void onResponse(Chat chat) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        mMessageView.setText("");
                        showMessages(chat);
                    }
                };

                String token = SessionUtils.getAccessToken(ChatActivity.this);
                VolleyHelper.getInstance(ChatActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(ChatActivity.this)
                                .BuildMessageRiderRequest(token, mRideId, message, listener, mErrorListener)
                                .setTag(ChatActivity.this));
            }
        });
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (isFinishing()) return;

            mProgressDialog.dismiss();
            ErrorHelper.handleError(ChatActivity.this, error, null);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
