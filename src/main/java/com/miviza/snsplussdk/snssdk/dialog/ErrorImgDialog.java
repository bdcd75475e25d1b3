/*
 * Builds the error view in code: a vertical layout with the error picture, the info text from the
 * fragment arguments, and a button that closes the SDK screen.
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.tw.miviza.mm.android.R;

/**
 * 异常对话框: the error picture and text, and a close button that closes the SDK screen.
 */
public class ErrorImgDialog extends DialogFragment {

    /**
     * The text goes into the arguments, which a DialogFragment keeps when it is recreated, rather
     * than into a field.
     */
    public static ErrorImgDialog newInstance(String info) {
        ErrorImgDialog dialog = new ErrorImgDialog();
        Bundle args = new Bundle();
        args.putString("info", info);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(getActivity());
        image.setImageResource(R.drawable.error_img);
        layout.addView(image);
        TextView text = new TextView(getActivity());
        // A null info shows as empty text.
        text.setText(getArguments().getString("info"));
        layout.addView(text);
        Button close = new Button(getActivity());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TransparencyActivity) getActivity()).closeActivity();
            }
        });
        layout.addView(close);
        return layout;
    }
}
