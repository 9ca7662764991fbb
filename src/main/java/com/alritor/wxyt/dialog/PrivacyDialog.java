/*
 * Modal privacy consent dialog that back and outside touches cannot close. Declining reports
 * refusal to MobSDK and ends the process; accepting reports consent, runs the optional listener
 * and dismisses. The policy link opens WebActivity.
 */
package com.alritor.wxyt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alritor.wxyt.R;
import com.alritor.wxyt.activity.WebActivity;
import com.mob.MobSDK;

public class PrivacyDialog extends Dialog {
    PrivacyConfirmListener confirmListener;
    public PrivacyDialog(Context context, PrivacyConfirmListener confirmListener) {
        super(context, R.style.dialog);
        this.confirmListener = confirmListener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        findViewById(R.id.yszc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source tag, title and page address go to WebActivity as extras.
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("from", "yszc");
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://app.example/privacy/?type=app&from=wxyt_android");
                getContext().startActivity(intent);
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusal is reported before System.exit ends the whole process, so nothing after
                // this line runs.
                MobSDK.submitPolicyGrantResult(false, null);
                System.exit(0);
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is reported before the listener runs, so any work in onConfirm happens
                // after the grant is recorded.
                MobSDK.submitPolicyGrantResult(true, null);
                if(confirmListener != null){
                    confirmListener.onConfirm();
                }
                dismiss();
            }
        });
    }

    public interface PrivacyConfirmListener {
        void onConfirm();
    }
}
