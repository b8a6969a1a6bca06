/*
 * Binds each Token in a list to one row of a RecyclerView and keeps that row's codes current. The
 * adapter keeps the list it was given rather than a copy, so replaceAllItems rewrites the caller's
 * list in place and then redraws. Each ViewHolder fills its views from a Token and starts a
 * CountDownTimer. Each second that timer rereads the token's client code and either advances the
 * progress bar or resets it and shows the new codes. The timer belongs to the holder, so it is
 * cancelled whenever the row is rebound or recycled.
 */
package com.raldenor.andmob5;

import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.raldenor.andmob5.model.Token;

import java.util.List;

public class TokensAdapter extends RecyclerView.Adapter<TokensAdapter.ViewHolder> {

    /**
     * This list is shared with whoever built the adapter. In WearMainActivity it is the same list
     * object that TokenStore caches.
     */
    private final List<Token> tokens;

    public TokensAdapter(List<Token> tokens) {
        this.tokens = tokens;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tokens, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.onChangedView(tokens.get(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // A recycled row is bound again before it shows, and binding starts a new timer.
        if (holder.timer != null) {
            holder.timer.cancel();
        }
    }

    @Override
    public int getItemCount() {
        return tokens.size();
    }

    /**
     * The list is cleared before anything is added, so a null or empty argument leaves an empty
     * list. Callers must pass a separate list, because passing this.tokens itself would empty it
     * before addAll runs.
     */
    public void replaceAllItems(List<Token> tokens) {
        this.tokens.clear();
        if(tokens != null && !tokens.isEmpty()) {
            this.tokens.addAll(tokens);
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private final TextView tvSn;
        private final TextView tvName;
        private final TextView tvClientOTP;
        private final TextView tvServerOTP;
        private final CircularProgressBar progressBar;

        /**
         * Package-private so that onViewRecycled can cancel it. It is null until the first bind.
         */
        CountDownTimer timer;
        private Token token;

        ViewHolder(View view) {
            super(view);
            mView = view;
            tvSn = (TextView) view.findViewById(R.id.tvTokenSN);
            tvName = (TextView) view.findViewById(R.id.tvTokenName);
            tvClientOTP = (TextView) view.findViewById(R.id.tvClientOTP);
            tvServerOTP = (TextView) view.findViewById(R.id.tvServerOTP);
            progressBar = (CircularProgressBar) view.findViewById(R.id.pbToken);
        }

        private void onChangedView(Token token) {
            this.token = token;
            tvSn.setText(token.getSerialN());
            tvName.setText(token.getName());
            tvClientOTP.setText(token.getClientOTP());

            initServerOTP();
            initProgressBar();
            initTimer();
            // This runs after the texts are set because it decides visibility from the name text
            // just written.
            hideSerialNumberUI();
        }

        /**
         * A missing or empty name shows the serial number instead. Otherwise only the name shows.
         */
        private void hideSerialNumberUI() {
            if(tvName.getText() == null || tvName.getText().length() == 0) {
                tvName.setVisibility(View.GONE);
                tvSn.setVisibility(View.VISIBLE);
            } else {
                tvSn.setVisibility(View.GONE);
                tvName.setVisibility(View.VISIBLE);
            }
        }

        private void initServerOTP() {
            String serverOTP = token.getServerOTP();
            tvServerOTP.setText(serverOTP);
            // An empty server code hides its field, so the row shows only the client code.
            tvServerOTP.setVisibility(serverOTP.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private void initProgressBar() {
            progressBar.setMaximum(token.getTimer());
            // This is the number of seconds already elapsed in the current period. With a 30
            // second timer at 1,000,000 seconds, 1,000,000 % 30 is 10, so the bar starts at 11 of
            // 30.
            long secondsIntoPeriod = (System.currentTimeMillis() / 1000) % token.getTimer();
            progressBar.setProgress((int) secondsIntoPeriod + 1);
        }

        private void initTimer() {
            if(timer != null) {
                timer.cancel();
            }
            // Using Long.MAX_VALUE as the duration keeps the timer ticking once a second for as
            // long as the row stays bound. onFinish is effectively never reached.
            timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String newClientOTP = token.getClientOTP();
                    // While the code is unchanged the bar advances one step per tick. A new code
                    // resets the bar to zero and shows the new client and server codes.
                    if (newClientOTP.equals(tvClientOTP.getText())) {
                        progressBar.setProgress(progressBar.getProgress() + 1);
                    } else {
                        progressBar.setProgress(0);
                        tvClientOTP.setText(newClientOTP);
                        initServerOTP();
                    }
                }

                @Override
                public void onFinish() {
                    Log.d(WearMainActivity.TAG, "onFinish()");
                }
            }.start();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvClientOTP.getText() + "'";
        }
    }

}
