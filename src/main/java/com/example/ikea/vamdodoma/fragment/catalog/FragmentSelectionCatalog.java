package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.object.User;

/**
 * Choice of the vendor catalog: IKEA always, OBI and ZARAHOME only where the chosen city has them
 * (User.city.isObi / isZara). A tap hands the vendor to the host.
 */
public class FragmentSelectionCatalog extends Fragment {

    IventSelectionCatalog iventSelectionCatalog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IventSelectionCatalog, or this cast throws
        // ClassCastException.
        iventSelectionCatalog = (IventSelectionCatalog) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selection_catalog, container, false);

        View ikea = rootView.findViewById(R.id.selectionCatalogIkea);
        View obi = rootView.findViewById(R.id.selectionCatalogObi);
        View zara = rootView.findViewById(R.id.selectionCatalogZara);

        // The flags are boxed and may be null; null counts as "not in this city".
        obi.setVisibility(Boolean.TRUE.equals(User.city.isObi) ? View.VISIBLE : View.GONE);
        zara.setVisibility(Boolean.TRUE.equals(User.city.isZara) ? View.VISIBLE : View.GONE);

        ikea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventSelectionCatalog.ClickCatalog("IKEA");
            }
        });
        obi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventSelectionCatalog.ClickCatalog("OBI");
            }
        });
        zara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventSelectionCatalog.ClickCatalog("ZARAHOME");
            }
        });
        return rootView;
    }

    //---------------------------------------Интерфейс ----------------------------------------
    public interface IventSelectionCatalog {
        /**
         * vendor is "IKEA", "OBI" or "ZARAHOME".
         */
        void ClickCatalog(String vendor);
    }
}
