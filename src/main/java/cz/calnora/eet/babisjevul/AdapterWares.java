/*
 * RecyclerView adapter that renders items as square grid buttons: wares get a colored button with
 * a price label, categories a folder icon. Each button carries its Item as its tag and uses the
 * one click listener passed in. The euro and tax flags set through setEur and setExclTax take
 * effect on the next bind.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.calnora.Utils;

import java.util.List;
import java.util.Locale;

public class AdapterWares extends RecyclerView.Adapter<AdapterWares.ViewHolder>
{
    private int numColumns;
    private List<Item> items;
    private boolean isEur;
    private boolean isExclTax;
    private View.OnClickListener onButtonClickListener;
    /**
     * Static, so every adapter instance shares it; each onCreateViewHolder reads it again from
     * Configuration, and bind uses it.
     */
    private static int buttonsTextSize;

    public AdapterWares(List<Item> items, View.OnClickListener onClickListener, int numColumns) {
        this.items = items;
        this.onButtonClickListener = onClickListener;
        this.numColumns = numColumns;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setEur(boolean isEur) {
        this.isEur = isEur;
    }

    public void setExclTax(boolean exclTax) {
        this.isExclTax = exclTax;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), isEur, isExclTax, onButtonClickListener);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout view you have created for the list rows in here
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_buttonware, parent, false);

        // nastavime velikost buttonu
        Rect rect = new Rect();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getRectSize(rect);
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        // The side is the width divided by numColumns, but in landscape only half the width is
        // used: 1080x1920 with 4 columns gives 270 px, while 1920x1080 gives 960 / 4 = 240 px.
        int sideSize = (height <= width ? width / 2 : width) / numColumns;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(sideSize, sideSize);
        view.setLayoutParams(layoutParams);

        buttonsTextSize = Configuration.getButtonsTextSize(parent.getContext());

        ViewHolder mh = new ViewHolder(view);
        return mh;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Button button;
        private final TextView label;
        private final ImageView folder;

        public ViewHolder(View itemView) {
            super(itemView);

            this.button = itemView.findViewById(R.id.button_name);
            this.label = itemView.findViewById(R.id.textView_price);
            this.folder = itemView.findViewById(R.id.imageView_folder);
        }
        public void bind (Item item, boolean isEur, boolean isExclTax, View.OnClickListener onButtonClickListener) {
            // Button name
            button.setText(item.name.replace("##", "\n"));
            button.setTag(item);
            button.setOnClickListener(onButtonClickListener);

            // Button colors
            int color = item.getItemColorAsInt();
            int pressedColor = Utils.getColorPressed(color);

            // The pressed state is added before WILD_CARD because StateListDrawable uses the first
            // matching state and WILD_CARD matches every state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            states.addState(StateSet.WILD_CARD, new ColorDrawable(color));
            button.setBackground(states);

            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);
            if (item.type == 1) {
                button.setTextColor(Color.parseColor("#ffffff"));
                item.checkPrices(isExclTax);
                double price = 0.0;
                if (isExclTax) {
                    if(isEur) price = item.priceEurExclTax;
                    else price = item.priceExclTax;
                } else {
                    if(isEur) price = item.priceEur;
                    else price = item.price;
                }

                // pro cenu bez mist - nepiseme zlomky
                if (price - (long) price == 0)
                    label.setText(String.format(Locale.getDefault(), "%.0f,-%s", price, isEur ? "€" : ""));
                else
                    label.setText(String.format(Locale.getDefault(), "%.2f%s", price, isEur ? "€" : ""));
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);
                folder.setVisibility(View.GONE);
            } else {
                // Every field is reset for categories as well, because holders are recycled
                // between wares and categories.
                button.setTextColor(Color.parseColor("#FFEB3B"));
                label.setText("");
                folder.setVisibility(View.VISIBLE);
            }

        }
    }
}
