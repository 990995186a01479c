package com.example.ikea.vamdodoma;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.review.FragmentReview;
import com.example.ikea.vamdodoma.fragment.review.FragmentSendReview;
import com.example.ikea.vamdodoma.object.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** Reviews from the drawer (shown once logged in): the list with the shop's answers, and writing one. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /**
     * Resets the static User.loadDetailInfo flag before each test, so every test starts from the
     * same value whatever an earlier test left.
     */
    @Before
    public void loggedOut() {
        User.loadDetailInfo = false;
    }

    /**
     * The final wait also requires laid-out child rows, since row and text search the list's child
     * views and would find nothing in an empty layout.
     */
    static MainActivity openReviews() {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "secret1");
        assertTrue(settle(() -> profileShown(main), 30000));
        drawerItem(main, R.id.nav_reviews);
        assertTrue(settle(() -> current(main) instanceof FragmentReview && list(main).getAdapter() != null
                && list(main).getChildCount() > 0, 30000));
        return main;
    }

    static RecyclerView list(MainActivity main) {
        return find(main, R.id.reviewList);
    }

    /** The list row that holds this view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // v is now the direct child of the RecyclerView, the row's item view, so findViewById on
        // it searches only that review's row.
        return v;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reviewsShowTheShopsAnswers() throws Exception {
        MainActivity main = openReviews();
        // Each row is found by its author's name and then searched only inside its own item view,
        // so the answer views checked belong to that review.
        View maria = row(text(list(main), "Мария"));
        assertTrue(maria.findViewById(R.id.layoutAnswer).isShown());
        assertEquals("Спасибо, Мария! Ждём Вас снова.",
                ((TextView) maria.findViewById(R.id.textViewAnswer)).getText().toString());
        assertFalse(row(text(list(main), "Алексей")).findViewById(R.id.layoutAnswer).isShown());

        // One row reused for every review shows the answer block only where there is an answer.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list(main).getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list(main), 0);
        for (int i = 0; i < a.getItemCount(); i++) {
            a.bindViewHolder(h, i);
            String author = ((TextView) h.itemView.findViewById(R.id.fio)).getText().toString();
            // Only these two seeded reviews have an answer; for every other author, the reused
            // holder must not be VISIBLE.
            boolean answered = author.equals("Мария") || author.equals("Айгерим");
            // The author is the assertion message, so a failure names the row whose answer block
            // was wrong.
            assertEquals(author, answered, h.itemView.findViewById(R.id.layoutAnswer).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aReviewWrittenForACompletedOrderAppearsInTheList() throws Exception {
        MainActivity main = openReviews();
        find(main, R.id.writeReview).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentSendReview
                && ((Spinner) find(main, R.id.spinner)).getAdapter() != null, 30000));
        Spinner orders = find(main, R.id.spinner);
        // The completed orders (status 3) of the seeded user, newest first.
        assertEquals(2, orders.getAdapter().getCount());
        // getItem returns Object, so assertEquals(Object, Object) compares with a boxed Integer;
        // the spinner's items must be Integer order numbers for these checks to pass.
        assertEquals(100102, orders.getAdapter().getItem(0));
        assertEquals(100101, orders.getAdapter().getItem(1));

        find(main, R.id.sendReview).performClick();
        // Checked straight after the click with no wait, so the form itself reports the empty
        // comment before anything is sent.
        assertEquals("Введите текст отзыва", error(main, R.id.textInputLayoutComment));
        // Position 1 is order 100101, by the order checked above.
        orders.setSelection(1);
        type(find(main, R.id.comment), "Шкаф собрали сами, всё на месте.");
        find(main, R.id.sendReview).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentReview && list(main).getChildCount() > 0
                && text(list(main), "Шкаф собрали сами") != null, 30000));
        assertEquals("Отзыв добавлен", ShadowToast.getTextOfLatestToast());
        assertTrue(ShopStandIn.log().contains("&order=501&")); // the ID of order 100101
        View mine = row(text(list(main), "Шкаф собрали сами"));
        // The author name is not typed in the form; it is the logged-in user's name.
        assertEquals("Иван Петров", ((TextView) mine.findViewById(R.id.fio)).getText().toString());

        // A second review of the same order is refused: the shop's reason shows and the form stays.
        find(main, R.id.writeReview).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentSendReview
                && ((Spinner) find(main, R.id.spinner)).getAdapter() != null, 30000));
        ((Spinner) find(main, R.id.spinner)).setSelection(1);
        type(find(main, R.id.comment), "Ещё раз о том же заказе.");
        find(main, R.id.sendReview).performClick();
        assertTrue(settle(() -> "Отзыв можно оставить один раз на выполненный заказ".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(current(main) instanceof FragmentSendReview);
    }

    @Test
    public void leavingBeforeTheReviewIsAnsweredKeepsTheNewScreen() throws Exception {
        MainActivity main = openReviews();
        find(main, R.id.writeReview).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentSendReview
                && ((Spinner) find(main, R.id.spinner)).getAdapter() != null, 30000));
        type(find(main, R.id.comment), "Доставили вовремя.");
        // The app's tasks run one at a time: the review is held until the search screen is current.
        CountDownLatch hold = holdTasks();
        find(main, R.id.sendReview).performClick();
        SearchTest.search(main, "ель");
        // Commits the pending fragment transaction now, so the search result is current before the
        // latch lets the review task run.
        main.getFragmentManager().executePendingTransactions();
        hold.countDown();
        assertTrue(settle(() -> { try { return ShopStandIn.log().contains("/api/review.setReview?"); } catch (IOException e) { return false; } }, 30000));
        pause(1000);
        // The late reply must not replace the search result with the reviews list.
        assertTrue(current(main) instanceof com.example.ikea.vamdodoma.fragment.search.FragmentSearchResult);
    }

    @Test
    public void reviewsThatDoNotComeShowTheErrorAndStopTheSpinner() throws Exception {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "secret1");
        assertTrue(settle(() -> profileShown(main), 30000));
        try {
            for (int status : new int[]{500, 0}) {
                answer("getListReview", status);
                // Counted before each opening, so the wait below needs a new toast and not one
                // left from the previous round.
                int toasts = ShadowToast.shownToastCount();
                drawerItem(main, R.id.nav_reviews);
                assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 10000));
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Упс! Что-то пошло не так!"));
                assertFalse(find(main, R.id.progressBar).isShown());
            }
        } finally {
            // Runs even when an assertion fails, so the answer set in the loop is not left in
            // place for the tests that follow.
            answer(null, 0);
        }
    }
}
