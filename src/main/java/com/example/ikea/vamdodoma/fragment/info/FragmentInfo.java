/*
 * Fills a RecyclerView with one row per entry of CODES, labelled from TITLES. Each row's click
 * listener is set once when its holder is created and reads the row index from the view tag, which
 * bind refreshes. openInfoItem replaces the shared flContent container and adds the step to the
 * back stack.
 */
package com.example.ikea.vamdodoma.fragment.info;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;

/**
 * The information section: a list of the information pages. A tap opens the page
 * (FragmentInfoItem, which loads app.getInformation by the page's code) on the back stack.
 */
public class FragmentInfo extends Fragment {

    /**
     * The codes app.getInformation knows, and their titles in the same order.
     */
    static final String[] CODES = {"delivery", "payment", "about", "contacts"};
    /**
     * TITLES[i] labels CODES[i], so both arrays must keep the same length and order; getItemCount
     * counts CODES while binding reads TITLES.
     */
    static final String[] TITLES = {"Доставка", "Оплата", "О компании", "Контакты"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        RecyclerView infoList = (RecyclerView) view.findViewById(R.id.infoList);
        infoList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The row count is fixed by the arrays, so the list's size never depends on its contents.
        infoList.setHasFixedSize(true);
        infoList.setAdapter(new AdapterInfo());

        return view;
    }

    /**
     * The same forward step as MainActivity's pushes: back returns to this list.
     */
    void openInfoItem(String code) {
        // Expands the shared app bar so the new page opens with its title area visible.
        MainActivity.appBarLayout.setExpanded(true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The first two animators run on this push, and the last two run when back pops it.
        ft.setCustomAnimations(R.animator.slide_in_one, R.animator.slide_in_two, R.animator.slide_out_one, R.animator.slide_out_two);
        ft.replace(R.id.flContent, FragmentInfoItem.newInstance(code)).addToBackStack(null);
        ft.commit();
    }

    /**
     * An inner, non-static class, so its holders can call openInfoItem on the enclosing fragment.
     */
    public class AdapterInfo extends RecyclerView.Adapter<AdapterInfo.MyHolder> {

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.title.setText(TITLES[position]);
            // The tag is rewritten on every bind, so a recycled holder's single listener always
            // sees its current row.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return CODES.length;
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView title;

            public MyHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.infoTitle);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, tapping the third row reads tag 2 and opens CODES[2],
                        // "about".
                        openInfoItem(CODES[(Integer) v.getTag()]);
                    }
                });
            }
        }
    }
}
