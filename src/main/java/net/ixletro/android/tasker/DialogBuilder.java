/*
 * Builds an AlertDialog from collected labels and reports the user's choice to a Handler as a
 * Message. The mode decides the dialog's form: a multi-choice list with an OK button when
 * setMultiChoice was called, a list with per-item colours when colours were set, and a plain list
 * otherwise; the builder itself is the click and cancel listener for all three. Every message
 * carries a copy of the arguments bundle, so values put there before show ride along with each
 * reply.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A list of items to pick from. The pick reaches the handler as what 1 with "index" and "text" (the
 * value behind the label, or the label), plus everything put into getArguments(). A multi-choice
 * list sends the checked texts joined by commas when confirmed. A cancel sends what 0.
 */
final class DialogBuilder implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnMultiChoiceClickListener {
    private final Context context;
    private final Handler handler;
    private final int titleId;
    private final Bundle arguments = new Bundle();
    private final List labels = new ArrayList(); /* String */
    /**
     * Optional values matched to labels by index; when set, a single pick reports the value
     * instead of the label.
     */
    private List values; /* String */
    private int[] colours;
    /**
     * Non-null marks multi-choice mode; show replaces it with one flag per item, which the tick
     * listener keeps up to date.
     */
    private boolean[] checked;

    private DialogBuilder(Context context, Handler handler, int titleId) {
        this.context = context;
        this.handler = handler;
        this.titleId = titleId;
    }

    static DialogBuilder create(Context context, Handler handler, int titleId) {
        return new DialogBuilder(context, handler, titleId);
    }

    DialogBuilder setItems(String[] items) {
        // Items are appended after any labels already added, in order.
        for (String item : items)
            labels.add(item);
        return this;
    }

    DialogBuilder setItems(List items) {
        return setItems((Collection)items);
    }

    DialogBuilder setItems(Set items) {
        return setItems((Collection)items);
    }

    private DialogBuilder setItems(Collection items) {
        labels.addAll(items);
        return this;
    }

    DialogBuilder setLabelsAndValues(List labels, List values) {
        // The list is kept as given, without copying; it must be at least as long as the labels,
        // or a pick past its end throws.
        this.values = values;
        return setItems(labels);
    }

    DialogBuilder setChoices(String[] items) {
        return setItems(items);
    }

    DialogBuilder setColours(int[] colours) {
        this.colours = colours;
        return this;
    }

    DialogBuilder setMultiChoice() {
        // An empty array only flags the mode; its real size is set in show, once all items are
        // known.
        checked = new boolean[0];
        return this;
    }

    Bundle getArguments() {
        return arguments;
    }

    void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(Strings.get(context, titleId)).setOnCancelListener(this);
        String[] items = (String[])labels.toArray(new String[labels.size()]);
        if (checked != null) {
            // Sized here so that every item's index has a flag; all start unchecked.
            checked = new boolean[items.length];
            builder.setMultiChoiceItems(items, checked, this).setPositiveButton(R.string.button_label_ok, this);
        } else if (colours != null) {
            builder.setAdapter(new ColouredAdapter(activity, items), this);
        } else {
            builder.setItems(items, this);
        }
        builder.show();
    }

    private void send(int what, int index, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle(arguments);
        data.putInt("index", index);
        data.putString("text", text);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item taps pass a which of 0 or more; the OK button passes a negative which and reaches
        // the joining branch below, which only a multi-choice dialog has.
        if (which >= 0) {
            send(1, which, String.valueOf((values != null ? values : labels).get(which)));
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                text.append(text.length() == 0 ? "" : ",").append(labels.get(i));
        send(1, -1, text.toString());
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Sends index -1 and a null text.
        send(0, -1, null);
    }

    // shows each item in its own colour
    private final class ColouredAdapter extends ArrayAdapter {
        ColouredAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView and fills in the text; only the colour is set here.
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setTextColor(colours[position]);
            return view;
        }
    }
}
