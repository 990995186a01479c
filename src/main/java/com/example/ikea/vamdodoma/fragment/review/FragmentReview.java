/*
 * Shows the list of reviews. onCreateView starts one Retrofit request; when it returns with a
 * body, the array is stored in the fragment and an adapter that reads that array directly is
 * attached to the RecyclerView. A missing body or a failed call hides the progress bar and passes
 * the activity to MainActivity.disconnect instead. The write-review button only forwards the click
 * to the host activity through IventReview.
 */
package com.example.ikea.vamdodoma.fragment.review;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.model.Review;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentReview  extends Fragment {
    RecyclerView mReviewList;
    Button writeReview;

    ProgressBar progressBar;

    IventReview iventReview;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement IventReview.
        iventReview = (IventReview) activity;
    }

    /**
     * Lets the host activity handle a request to write a review; this fragment only forwards the
     * click.
     */
    public interface IventReview {
        public void clickSendReview();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review,container,false);
        progressBar = view.findViewById(R.id.progressBar);

        mReviewList=(RecyclerView)view.findViewById(R.id.reviewList);
        // Created before the request starts because setAdapter needs it when the callback runs
        // later.
        llm = new LinearLayoutManager(view.getContext());

        getListReviews();

        writeReview =view.findViewById(R.id.writeReview);
        writeReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventReview.clickSendReview();
            }
        });

        return view;
    }

    LinearLayoutManager llm;
    AdapterReview myAdapter;
    /**
     * Written by the Retrofit callback and read by the adapter for both the item count and each
     * row.
     */
    Review[] reviews;

    void getListReviews() {
        progressBar.setVisibility(View.VISIBLE);

        Call<Review[]> reviewCall=MyApplication.getApi().getListReview();
        reviewCall.enqueue(new Callback<Review[]>() {
            @Override
            public void onResponse(Call<Review[]> call, Response<Review[]> response) {
                reviews = response.body();
                progressBar.setVisibility(View.GONE);
                // No body (a non-success HTTP status) is a failed request.
                if (reviews == null) MainActivity.disconnect(getActivity());
                else setAdapter();

            }

            @Override
            public void onFailure(Call<Review[]> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Network errors share the same disconnect handling as the missing-body case in
                // onResponse.
                MainActivity.disconnect(getActivity());
            }
        });
    }

    /**
     * A new adapter is built on each successful load; it keeps no copy of its own and reads
     * reviews from the fragment.
     */
    private void setAdapter() {
        myAdapter = new AdapterReview();
        mReviewList.setLayoutManager(llm);
        mReviewList.setHasFixedSize(true);
        mReviewList.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
    }

    public class AdapterReview extends RecyclerView.Adapter<AdapterReview.MyHolder> {

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_review, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            // position runs from 0 to reviews.length - 1, the range getItemCount reports.
            Review review =reviews[position];

            holder.fio.setText(review.author);
            holder.date.setText(review.date);
            holder.text.setText(review.text);

            // answer must not be null. The answer block is shown only for reviews with non-empty
            // answer text, and hidden again when a reused row gets a review without one.
            if (!review.answer.isEmpty()) {
                holder.layoutAnswer.setVisibility(View.VISIBLE);
                holder.textViewAnswer.setText(review.answer);
            } else holder.layoutAnswer.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return reviews.length;
        }

        /**
         * Looks up the row's views once when the holder is created, so binding a reused row needs
         * no further lookups.
         */
        class MyHolder extends RecyclerView.ViewHolder {
            TextView fio;
            TextView date;
            TextView text;

            LinearLayout layoutAnswer;
            TextView textViewAnswer;

            public MyHolder(View itemView) {
                super(itemView);

                fio = (TextView) itemView.findViewById(R.id.fio);
                date = (TextView) itemView.findViewById(R.id.date);
                text = (TextView) itemView.findViewById(R.id.text);

                layoutAnswer=itemView.findViewById(R.id.layoutAnswer);
                textViewAnswer=itemView.findViewById(R.id.textViewAnswer);
            }
        }
    }

}
