/*
 * Shows one signature's description and the result of checking it. A bind call wraps the signed
 * content in a StreamWriter and keeps the part view's icon and text. Once that icon is attached,
 * it starts a VerifyTask with the sender found by climbing to the enclosing SmimeMessageView. The
 * task reports through notify, which moves to the main thread and updates the icon, the status
 * text and the details.
 */
package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.mail.Body;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.smime.SignedMessage;
import pl.meldetro.smimelib.smime.StatusListener;
import pl.meldetro.smimelib.smime.StreamWriter;
import pl.meldetro.smimelib.smime.VerifyTask;

/**
 * The details of one signature: what it is and what its check found. Bound to the status icon and
 * text of its part view, it checks the signature over the signed content against the message's
 * sender and shows the result there.
 */
public class SignedMultipartView extends LinearLayout implements StatusListener {
    private final TextView description;
    private final TextView details;
    private ImageView statusIcon;
    private TextView statusText;

    public SignedMultipartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        description = new TextView(context);
        details = new TextView(context);
        addView(description);
        addView(details);
    }

    public void bind(ImageView icon, TextView text, final Body body, SignedMessage signed) {
        // Each write opens a fresh stream from the body and closes it even when copying fails, so
        // this writer can run more than once.
        bind(icon, text, signed, new StreamWriter() {
            @Override
            public void write(OutputStream out) throws Exception {
                InputStream in = body.getInputStream();
                try {
                    IOUtils.copy(in, out);
                } finally {
                    in.close();
                }
            }
        });
    }

    public void bind(ImageView icon, TextView text, final InputStream raw, SignedMessage signed) {
        bind(icon, text, signed, new StreamWriter() {
            @Override
            public void write(OutputStream out) throws Exception {
                // Copies from the stream's current position to its end; unlike the body variant,
                // it does not reopen its source.
                IOUtils.copy(raw, out);
            }
        });
    }

    /**
     * The check starts once the part view is in the message view, which knows the sender.
     */
    private void bind(ImageView icon, TextView text, final SignedMessage signed, final StreamWriter content) {
        statusIcon = icon;
        statusText = text;
        // View.post holds the runnable until the icon is attached, so the parent chain that
        // senderOf walks exists when it runs.
        icon.post(new Runnable() {
            @Override
            public void run() {
                statusIcon.setImageResource(R.drawable.ic_message_view_cert_check);
                new VerifyTask(signed, content, senderOf(statusIcon), SignedMultipartView.this).start();
            }
        });
    }

    private static String senderOf(View view) {
        // Walks every ancestor; with no SmimeMessageView above the view, the sender passed to
        // VerifyTask is null.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p instanceof SmimeMessageView) {
                return ((SmimeMessageView) p).getSender();
            }
        }
        return null;
    }

    public void setSignedMessage(SignedMessage signed) {
        try {
            description.setText(signed.getDescription(getContext()));
        } catch (RuntimeException e) {
            description.setText(R.string.message_content_unable_to_parse_signed_data);
        }
    }

    @Override
    public boolean isEnabled(String objectId, int notification) {
        // Answers false for every object id and notification kind.
        return false;
    }

    /**
     * The check's result: its message, and the certificate (low three bits) and signature (next
     * three) states, 2 for good and 4 for bad.
     */
    @Override
    public void notify(final String message, final int status, final Object parameter) {
        // Posting to the main looper lets the task report from any thread, while the views change
        // only on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
                int certificate = status & 7;
                // Example: status 18 is binary 010010, so certificate 2 and signature 2 give the
                // OK icon. Status 34 gives signature 4 and the warning icon, and so does 36,
                // because a bad signature is tested before a bad certificate. Status 20 gives
                // certificate 4 and the unknown icon, and any other pair keeps the checking icon.
                int signature = status >> 3;
                if (certificate == 2 && signature == 2) {
                    statusIcon.setImageResource(R.drawable.ic_message_view_cert_ok);
                } else if (signature == 4) {
                    statusIcon.setImageResource(R.drawable.ic_message_view_cert_warning);
                } else if (certificate == 4) {
                    statusIcon.setImageResource(R.drawable.ic_message_view_cert_unknown);
                }
                StringBuilder text = new StringBuilder();
                // A Vector is read as a list of message lists, each inner element being one line,
                // so [[a, b], [c]] becomes "a\nb\nc\n"; any other non-null value is shown in its
                // string form.
                if (parameter instanceof Vector) {
                    for (Object messages : (Vector<?>) parameter) {
                        for (Object line : (Vector<?>) messages) {
                            text.append(line).append('\n');
                        }
                    }
                } else if (parameter != null) {
                    text.append(parameter);
                }
                details.setText(text);
            }
        });
    }
}
