/*
 * Items are kept in a list, with a parallel checked array that setItems resizes and clears and
 * setSelection fills by matching strings. performClick replaces the Spinner's own dropdown with a
 * multi-choice dialog that edits checked directly. When the dialog is dismissed, the shown text is
 * rebuilt and the listener, if any, receives the chosen indices and then the chosen strings, both
 * in list order.
 */
package com.ixbera.app.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner that picks several items: a tap opens a dialog of check boxes, limited to maxSelect
 * ticks, and the spinner shows the chosen names.
 */
public class MultiSpinner extends Spinner {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    private List<String> items = new ArrayList<>();
    /**
     * Parallel to items: index i is true when items.get(i) is chosen.
     */
    private boolean[] checked = new boolean[0];
    /**
     * No limit by default.
     */
    private int maxSelect = Integer.MAX_VALUE;
    private OnMultipleItemsSelectedListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items) {
        // A copy, so later changes to the caller's list cannot shift indices out of step with
        // checked.
        this.items = new ArrayList<>(items);
        // A new array, so earlier ticks are dropped.
        checked = new boolean[items.size()];
        showSelection();
    }

    public void setSelection(List<String> selection) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by equals; strings in selection that are not items are ignored.
            checked[i] = selection.contains(items.get(i));
        }
        showSelection();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    // Chosen names joined with "," and no spaces.
    public String getSelectedItemsAsString() {
        // e.g. ticks on "A" and "C" give "A,C", and no ticks give an empty string.
        return TextUtils.join(",", selectedStrings());
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog writes into the same array it was given, so changes apply
                        // immediately and closing the dialog does not undo them.
                        checked[which] = isChecked;
                        // Counted after the tick, e.g. with maxSelect 2 and two already ticked, a
                        // third makes 3 > 2, so it is reverted in both the array and the list
                        // view.
                        if (isChecked && selectedStrings().size() > maxSelect) {
                            checked[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal covers OK, back and outside taps alike, so every close reports
                        // the current ticks.
                        showSelection();
                        if (listener != null) {
                            List<Integer> indices = new ArrayList<>();
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) {
                                    indices.add(i);
                                }
                            }
                            listener.selectedIndices(indices);
                            listener.selectedStrings(selectedStrings());
                        }
                    }
                })
                .show();
        // super.performClick is not called, so the Spinner's own popup never opens.
        return true;
    }

    private List<String> selectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    private void showSelection() {
        // A one-entry adapter, so the spinner shows the chosen names joined with ", ".
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{TextUtils.join(", ", selectedStrings())}));
    }
}
