package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.talritro.ageapp.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import data.MeasurementResult;
import data.ResultStorage;

/**
 * Results tab: lists the stored results, newest first.
 */
public class ResultsFragment extends Fragment {

    /**
     * When set, the next resume shows the newest result and clears this.
     */
    public boolean showLatestOnResume;

    private ListView resultsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_fragment, container, false);
        resultsList = view.findViewById(R.id.resultsList);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showLatestOnResume) {
            showLatestOnResume = false;
            showLatestResult();
        } else {
            loadResults();
        }
    }

    /**
     * Reloads the list and shows the newest result, its first row.
     */
    public void showLatestResult() {
        loadResults();
        resultsList.setSelection(0);
    }

    private void loadResults() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        List<String> rows = new ArrayList<>();
        for (MeasurementResult result : ResultStorage.getInstance(requireContext()).getResults()) {
            // Target 0 is mode I, any other mode III.
            rows.add(dateFormat.format(result.date) + "  " + result.value + "  " + (result.target == 0 ? "I" : "III"));
        }
        resultsList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
