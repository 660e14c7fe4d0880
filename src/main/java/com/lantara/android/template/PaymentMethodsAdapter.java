/*
 * Binds a list of Card objects to rows that show a brand icon, a primary marker, a number line,
 * and either the expiry date or a failure reason. Taps and long presses go back to the hosting
 * context through Callbacks. The host must implement Callbacks, and the list is swapped as a whole
 * through updateData, which redraws every row.
 */
package com.lantara.android.template;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Card;
import com.lantara.creditcardinput.util.CardUtils;

import java.util.Calendar;
import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

    private List<Card> mCards;
    private Context mContext;

    /**
     * Keeps the passed reference instead of copying it, then redraws all rows.
     */
    public void updateData(List<Card> cards) {
        mCards = cards;
        notifyDataSetChanged();
    }

    private Callbacks mCallbacks;

    public interface Callbacks {

        void onCardClicked(Card card);

        void onCardLongClicked(Card card);
    }

    /**
     * The context must also be the Callbacks target; if the cast fails, the exception is rethrown
     * with a message naming the context.
     */
    public PaymentMethodsAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;

        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public PaymentMethodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment_methods, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Card card = mCards.get(position);
        holder.mIconView.setImageResource(CardUtils.getBrandFromString(card.getBrand()).getImageResource());

        holder.mPrimaryView.setVisibility(card.isPrimary() ? View.VISIBLE : View.GONE);

        // A primary card's line has the primary string in brackets after the brand, the ending_in
        // string and the last four digits; other cards omit the bracketed part.
        String cardNumber = card.isPrimary() ?
                String.format("%s %s %s (%s)", card.getBrand(), mContext.getString(R.string.ending_in), card.getLastFour(), mContext.getString(R.string.primary)) :
                String.format("%s %s %s", card.getBrand(), mContext.getString(R.string.ending_in), card.getLastFour());
        holder.mNumberView.setText(cardNumber);

        // A failed or expired card shows its reason instead of the expiry date, and in red; any
        // label is appended with " - " in both cases.
        String expirationDate = isCardFailed(card) ?
                getFailedReasonString(card) :
                String.format("%s: %s / %s", mContext.getString(R.string.expires), card.getExpirationMonth(), card.getExpirationYear());
        if (!TextUtils.isEmpty(card.getLabel())) {
            expirationDate = expirationDate.concat(String.format(" - %s", card.getLabel()));
        }
        holder.mExpirationView.setText(expirationDate);
        holder.mExpirationView.setTextColor(isCardFailed(card) ? mContext.getResources().getColor(R.color.red_dark) :
                mContext.getResources().getColor(R.color.black_light));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onCardClicked(card);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCallbacks.onCardLongClicked(card);
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * A card counts as failed when the server flags it or when it has expired according to the
     * device clock.
     */
    private boolean isCardFailed(Card card) {
        return card.isFailed() || isCardExpired(card);
    }

    private boolean isCardExpired(Card card) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match a 1 to 12 expiration month. For
        // example, a card expiring 3/2024 checked in April 2024 has equal years and 3 < 4, so it
        // is expired; a card expiring 4/2024 is still valid throughout April.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;

        return card.getExpirationYear() < currentYear ||
                (card.getExpirationYear() == currentYear && card.getExpirationMonth() < currentMonth);
    }

    private String getFailedReasonString(Card card) {
        // Expiry is checked first, so an expired card that the server also flags shows the expired
        // text rather than the declined text.
        if (isCardExpired(card)) {
            return mContext.getString(R.string.card_expired_caps);
        } else {
            return mContext.getString(R.string.card_declined_caps);
        }
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    /**
     * Caches the row's four views, which are found once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView mIconView;
        private ImageView mPrimaryView;
        private TextView mNumberView;
        private TextView mExpirationView;

        public ViewHolder(View itemView) {
            super(itemView);

            mIconView = (ImageView) itemView.findViewById(R.id.iv_payment_methods_card_icon);
            mPrimaryView = (ImageView) itemView.findViewById(R.id.iv_payment_methods_primary);
            mNumberView = (TextView) itemView.findViewById(R.id.tv_payment_methods_card_number);
            mExpirationView = (TextView) itemView.findViewById(R.id.tv_payment_methods_card_expiration);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
