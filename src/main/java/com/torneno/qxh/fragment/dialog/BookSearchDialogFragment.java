/*
 * Shows the book search layout in the base-sized dialog; unlike the base, a touch outside closes
 * it, and this is set again on every start.
 */
package com.torneno.qxh.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;

import com.torneno.qxh.R;

public class BookSearchDialogFragment extends BaseDialogFragment {


    @Override
    protected View setContentView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_book_search,null);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(true);
    }
}
