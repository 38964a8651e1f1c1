package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.gartavel.audio.backend.BackendServer;
import net.gartavel.audio.items.AudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RatingsTest extends AppTestBase {

    private ItemRatingsListActivity openRatings(int row) throws Exception {
        AudioActivity audio = tapItem(openSet(startMain(), R.id.nav_tales, 0), row, AudioActivity.class).get();
        idle();
        audio.findViewById(R.id.btnRating).performClick();
        return startNext(audio, ItemRatingsListActivity.class);
    }

    private static View row(ItemRatingsListActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lvRatings);
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(ItemRatingsListActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ratingsScreenListsReviewsSendsARatingAndVotes() throws Exception {
        ItemRatingsListActivity screen = openRatings(0);
        ListView list = screen.findViewById(R.id.lvRatings);
        waitFor(() -> list.getAdapter() != null);

        assertEquals("3.7", text(screen, R.id.btnRating));
        assertEquals("2 оценок\n3 отзывов", text(screen, R.id.tvRating));
        assertEquals(2, list.getAdapter().getCount());
        View first = row(screen, 0);
        assertEquals("2019-03-14", text(first, R.id.tvDate));
        assertEquals("2", text(first, R.id.tvVoteNumber));
        assertEquals("Отличная сказка!", text(first, R.id.tvFeedback));
        assertEquals(R.drawable.ic_android, icon(first));
        assertEquals(R.drawable.ic_ios, icon(row(screen, 1)));

        View send = screen.findViewById(R.id.btnRatingSend);
        assertEquals(View.GONE, send.getVisibility());
        screen.findViewById(R.id.btnStar4).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        ((TextView) screen.findViewById(R.id.tfRatingReview)).setText("Очень добрая сказка");
        send.performClick();
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.tlRating).getVisibility());
        waitFor(() -> countPosts("php/sql_rating_send.php") == 1);
        BackendServer.Post post = server.posts().stream().filter(p -> p.path.equals("php/sql_rating_send.php")).findFirst().get();
        assertEquals("101", post.params.get("iid"));
        assertEquals("4", post.params.get("rate"));
        assertEquals("Очень добрая сказка", post.params.get("text"));

        row(screen, 1).findViewById(R.id.ivRating).performLongClick();
        waitFor(() -> "Ваш голос учтён".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "1".equals(text(row(screen, 1), R.id.tvVoteNumber)));
        assertEquals("3 оценок\n4 отзывов", text(screen, R.id.tvRating));
        row(screen, 1).findViewById(R.id.ivRating).performLongClick();
        waitFor(() -> "Вы уже голосовали за этот отзыв".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(row(screen, 1), R.id.tvVoteNumber));
    }

    @Test
    public void unratedItemOpensItsRatingsScreen() throws Exception {
        // Теремок (102) has no rating yet: the back end sends ""
        ItemRatingsListActivity screen = openRatings(1);
        assertEquals("102", screen.getIntent().getStringExtra("itemId"));
        assertEquals("", text(screen, R.id.btnRating));
    }

    @Test
    public void itemWithoutPublishedReviewsShowsTheLoadErrorAndNoRows() throws Exception {
        startMain();
        for (String id : new String[]{"901", "999"}) {
            ShadowToast.reset();
            Intent intent = new Intent().putExtra("itemId", id).putExtra("itemRating", "0.0");
            ItemRatingsListActivity screen = Robolectric.buildActivity(ItemRatingsListActivity.class, intent).setup().get();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Ошибка загрузки с сервера. Попробуйте снова через некоторое время", ShadowToast.getTextOfLatestToast());
            assertNull(((ListView) screen.findViewById(R.id.lvRatings)).getAdapter());
            assertEquals(View.GONE, screen.findViewById(R.id.llAddVoteInfo).getVisibility());
        }
    }
}
