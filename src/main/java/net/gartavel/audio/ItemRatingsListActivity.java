/*
 * Shows the reviews of one item, named by the itemId extra, and lets the user rate it with one to
 * five stars and an optional text. onResume asks for the rating data through this screen's
 * DataProvider. onResponse parses the reply into itemList and the vote and review counters, then
 * rebuilds the list adapter and the counter text. The adapter reads its rows straight from
 * itemList by position, so itemList and the adapter are replaced together. The stars set the
 * rating field that the send button posts with the review text. A long press on a row's rating
 * image posts a supporting vote, and an accepted vote triggers a reload.
 */
package net.gartavel.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.items.Review;
import net.gartavel.audio.util.loader.AsyncSend;
import net.gartavel.audio.util.loader.DataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own DataProvider customer, so the replies to both the rating request and the
 * vote request arrive in onResponse.
 */
public class ItemRatingsListActivity extends BaseActivity implements DataProvider.DataCustomer {

    /**
     * Each instance of this screen has its own provider, so answers reach the screen that asked.
     */
    private DataProvider dataProvider;
    private final String TAG = "RatingsActivity";

    /**
     * Holds only published reviews; both the adapter's row count and the reviews that getView
     * reads come from this list.
     */
    private ArrayList<Review> itemList = new ArrayList<>();

    private Button btnStar1, btnStar2, btnStar3, btnStar4, btnStar5;
    private Button btnRatingClose, btnRatingSend;
    private TextView btnRating, tvRating, lbRatingValue, lbRatingYouCan, lbRatingReviews, lbVoteItInfo, lbRateIt;
    private EditText tfRatingReview;

    private LinearLayout llRateIt, llAddVoteInfo;
    private TableLayout tlRating;

    private String itemId;
    private String itemRating;
    /**
     * rating is the star choice from 1 to 5 and stays 0 until a star is pressed; mVotes and
     * mReviews are rebuilt from each rating reply.
     */
    private int rating = 0, mVotes = 0, mReviews = 0;


    private Context mContext;
    private ListView listView;
    private MyArrayAdapter myAdapter;

    @Override
    public void dependencyInject(AppComponent appComponent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ratings_list_view);
        mContext = this;


        // Keeps the keyboard closed when the screen opens, even though it has a review text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Created in onCreate, which runs before onResume calls loadData and uses it.
        dataProvider = new DataProvider(this, this);

        Intent intent = getIntent();

        // Both extras are read before createView runs, because createView puts itemRating on
        // btnRating.
        itemId = intent.getStringExtra("itemId");
        itemRating = intent.getStringExtra("itemRating");

        Log.e(TAG, "onCreate; itemId=" + itemId);

        createView();
    }

    private void createView() {
        tlRating = findViewById(R.id.tlRating);

        llAddVoteInfo = findViewById(R.id.llAddVoteInfo);
        llRateIt = findViewById(R.id.llRateIt);

        btnStar1 = findViewById(R.id.btnStar1);
        btnStar2 = findViewById(R.id.btnStar2);
        btnStar3 = findViewById(R.id.btnStar3);
        btnStar4 = findViewById(R.id.btnStar4);
        btnStar5 = findViewById(R.id.btnStar5);

        // Each star listener turns the stars up to itself yellow and the rest gray. Pressing the
        // third star, for example, makes stars 1 to 3 yellow and sets rating to 3. btnRatingSend
        // is assigned further down in createView, which works because it is only read when a star
        // is clicked.
        btnStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStar1.setBackgroundResource(R.drawable.star_yellow);
                btnStar2.setBackgroundResource(R.drawable.star_gray);
                btnStar3.setBackgroundResource(R.drawable.star_gray);
                btnStar4.setBackgroundResource(R.drawable.star_gray);
                btnStar5.setBackgroundResource(R.drawable.star_gray);
                rating = 1;
                btnRatingSend.setVisibility(View.VISIBLE);
            }
        });

        btnStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStar1.setBackgroundResource(R.drawable.star_yellow);
                btnStar2.setBackgroundResource(R.drawable.star_yellow);
                btnStar3.setBackgroundResource(R.drawable.star_gray);
                btnStar4.setBackgroundResource(R.drawable.star_gray);
                btnStar5.setBackgroundResource(R.drawable.star_gray);
                rating = 2;
                btnRatingSend.setVisibility(View.VISIBLE);
            }
        });

        btnStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStar1.setBackgroundResource(R.drawable.star_yellow);
                btnStar2.setBackgroundResource(R.drawable.star_yellow);
                btnStar3.setBackgroundResource(R.drawable.star_yellow);
                btnStar4.setBackgroundResource(R.drawable.star_gray);
                btnStar5.setBackgroundResource(R.drawable.star_gray);
                rating = 3;
                btnRatingSend.setVisibility(View.VISIBLE);
            }
        });

        btnStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStar1.setBackgroundResource(R.drawable.star_yellow);
                btnStar2.setBackgroundResource(R.drawable.star_yellow);
                btnStar3.setBackgroundResource(R.drawable.star_yellow);
                btnStar4.setBackgroundResource(R.drawable.star_yellow);
                btnStar5.setBackgroundResource(R.drawable.star_gray);
                rating = 4;
                btnRatingSend.setVisibility(View.VISIBLE);
            }
        });

        btnStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStar1.setBackgroundResource(R.drawable.star_yellow);
                btnStar2.setBackgroundResource(R.drawable.star_yellow);
                btnStar3.setBackgroundResource(R.drawable.star_yellow);
                btnStar4.setBackgroundResource(R.drawable.star_yellow);
                btnStar5.setBackgroundResource(R.drawable.star_yellow);
                rating = 5;
                btnRatingSend.setVisibility(View.VISIBLE);
            }
        });

        btnRating = findViewById(R.id.btnRating);
        btnRatingClose = findViewById(R.id.btnRatingClose);
        btnRatingSend = findViewById(R.id.btnRatingSend);

        tvRating = findViewById(R.id.tvRating);
        lbRatingValue = findViewById(R.id.lbRatingValue);
        lbVoteItInfo = findViewById(R.id.lbVoteItInfo);
        lbRatingYouCan = findViewById(R.id.lbRatingYouCan);
        lbRatingReviews = findViewById(R.id.lbRatingReviews);
        lbRateIt = findViewById(R.id.lbRateIt);

        tfRatingReview = findViewById(R.id.tfRatingReview);

        listView = findViewById(R.id.lvRatings);

        tvRating.setTypeface(MyApp.faceReg);
        btnRating.setTypeface(MyApp.faceBold);
        lbRatingValue.setTypeface(MyApp.faceBold);
        btnRatingSend.setTypeface(MyApp.faceBold);
        lbRatingYouCan.setTypeface(MyApp.faceBold);
        lbRatingReviews.setTypeface(MyApp.faceReg);
        lbRateIt.setTypeface(MyApp.faceReg);
        lbVoteItInfo.setTypeface(MyApp.faceReg);


        // Shows the rating string passed in by the caller; nothing in onResponse changes it
        // afterwards.
        btnRating.setText(itemRating);

        btnRatingSend.setText(R.string.all_send);
        btnRatingSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of AsyncSend is not read here, so the toast below shows before any
                // reply. With item 42, three stars and the text Nice sound, the body is
                // iid=42&rate=3&text=Nice+sound, because URLEncoder turns spaces into plus signs.
                new AsyncSend().execute("php/sql_rating_send", "iid=" + itemId + "&rate=" + Integer.toString(rating) + "&text=" + URLEncoder.encode(tfRatingReview.getText().toString()));
                Toasty.normal(mContext, getResources().getString(R.string.all_sent)).show();
                // Hides the rating table and the rate-it block once the review has been sent.
                tlRating.setVisibility(View.GONE);
                llRateIt.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard that the review text field may have opened.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        btnRatingClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a new adapter on each call. Its backing array holds itemList.size() nulls and only
     * sets the row count, while getView reads the reviews themselves from itemList.
     */
    private void fillTable() {
        Log.d(TAG, "fillTable; size = " + itemList.size());
        myAdapter = new MyArrayAdapter(this, null);
        listView.setAdapter(myAdapter);
    }

    @Override
    public void onException(Exception ex) {
        // Only logs the error, so the screen keeps whatever it already showed.
        ex.printStackTrace();
        Log.e("exception", ex.getMessage(), ex);
    }

    private void loadData() {
        // Sends the item id under both iid and id. The reply comes back to onResponse under the
        // name api/item_getrating.
        dataProvider.sendRequest("api/item_getrating", new String[][]{{"iid", "" + itemId}, {"id", "" + itemId}});
    }


    @Override
    public void onResponse(Object data, String responseName) throws Exception {
        // Dispatches on the request name, since the vote request and the rating request both reply
        // here.
        if (responseName.equals("api/rating_addvote")) {
            if (data != null) {

                JSONObject response = (JSONObject) data;
                Log.e("ad=", response.toString());
                String result = response.getString("result");

                // OK reloads the ratings so that the new vote count shows; EXIST only shows a
                // toast, and any other result is ignored.
                if (result.compareTo("OK") == 0) {
                    Toasty.normal(mContext, getResources().getString(R.string.vote_accepted)).show();
                    loadData();
                } else if (result.compareTo("EXIST") == 0) {
                    Toasty.normal(mContext, getResources().getString(R.string.vote_rejected_already_voted)).show();
                }
            }
        } else if (responseName.equals("api/item_getrating")) {
            if (data != null) {

                JSONObject response = (JSONObject) data;

                Log.d(TAG, "response: " + response);
                String result = response.getString("result");
                // This local double is separate from the rating field that the star buttons set.
                double rating = response.getDouble("rating");
                JSONArray ja = response.getJSONArray("reviews");
                Log.d(TAG, "result: " + result + "; rating: " + rating);

                itemList = new ArrayList<>();
                // counters are recomputed on every reload
                mVotes = 0;
                mReviews = 0;
                for (int i = 0; i < ja.length(); i++) {

                    JSONObject jsonObject = ja.getJSONObject(i);

                    long id = jsonObject.getLong("id");
                    long itemId = jsonObject.getLong("item_id");
                    String userId = jsonObject.getString("user_id");
                    // The value is not kept, but org.json getters throw when a key is missing.
                    // Each review therefore still needs a rating key here and a timestamp key
                    // below.
                    jsonObject.getInt("rating");
                    String text = jsonObject.getString("text");
                    int published = jsonObject.getInt("published");
                    String date = jsonObject.getString("date");
                    int voteNum = jsonObject.getInt("vote_num");
                    jsonObject.getString("timestamp");
                    String source = jsonObject.getString("src");

                    // Votes and reviews count every entry, published or not, while only published
                    // entries become rows. With vote_num 2 and 5 and the second one unpublished,
                    // mVotes is 7, mReviews is 2 and the list has one row.
                    mVotes = mVotes + voteNum;
                    mReviews++;

                    if (published == 1) {
                        Review r = new Review(id, itemId, userId, voteNum, text, date, source);
                        itemList.add(r);
                    }

                    Log.d(TAG, "review[" + i + "] " + jsonObject.toString() + "; mUserId = " + userId);
                }

                Log.d(TAG, "mVotes = " + mVotes + "; mReviews = " + mReviews);

                // An answer with result OK rebuilds the list and shows the counters, even with no
                // published review. Otherwise, if no review is published, the list and counters are
                // left as they were and the error toast is shown.
                if (itemList.size() > 0 || result.equals("OK")) {
                    fillTable();
                    updateView();

                } else {
                    Toast.makeText(this, "Ошибка загрузки с сервера. Попробуйте снова через некоторое время", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * An inner class, so getView can read the activity's itemList and call supportVote. The values
     * argument is not used.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;

        public MyArrayAdapter(Context context, String[] values) {
            super(context, -1, new String[itemList.size()]);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.row_rating_table, parent, false);

            LinearLayout linearLayout = rowView.findViewById(R.id.rlFrame);
            final ImageView ivRating = rowView.findViewById(R.id.ivRating);
            ImageView ivIcon = rowView.findViewById(R.id.ivIcon);
            TextView tvDate = rowView.findViewById(R.id.tvDate);
            TextView tvVoteNumber = rowView.findViewById(R.id.tvVoteNumber);
            TextView tvFeedback = rowView.findViewById(R.id.tvFeedback);
            tvFeedback.setMovementMethod(new ScrollingMovementMethod());


            final Review item;

            tvDate.setTypeface(MyApp.faceReg);
            tvVoteNumber.setTypeface(MyApp.faceReg);
            tvFeedback.setTypeface(MyApp.faceReg);

            // The position indexes itemList directly, since the adapter's own array holds only
            // nulls.
            item = itemList.get(position);


            final String itemId = "" + item.getId();
            tvDate.setText(item.getDate());
            tvVoteNumber.setText("" + item.getVoteNum());
            tvFeedback.setText(item.getText());
            String source = item.getSource();
            // iPad shows the iOS icon and Android the Android icon; web and any other source show
            // the internet icon.
            if (source.compareTo("iPad") == 0) {
                ivIcon.setImageResource(R.drawable.ic_ios);
            } else if (source.compareTo("Android") == 0) {
                ivIcon.setImageResource(R.drawable.ic_android);
            } else if (source.compareTo("web") == 0) {
                ivIcon.setImageResource(R.drawable.ic_internet);
            } else {
                ivIcon.setImageResource(R.drawable.ic_internet);
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // A long press vibrates for 500 ms and sends a supporting vote for this row's review.
            // Returning false leaves the long click unconsumed.
            ivRating.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Вибрируем 500 мс
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        vibrator.vibrate(500);
                    }
                    long _ratingId = itemList.get(position).getId();
                    supportVote(_ratingId);
                    return false;
                }
            });

            Log.d(TAG, "itemId = " + itemId);
            return rowView;
        }
    }

    /**
     * Sends the review id together with MyApp.userCode. The answer is handled in onResponse under
     * api/rating_addvote.
     */
    private void supportVote(long _ratingId) {
        Log.i(TAG, "onLongClick; ; mRatingId = " + _ratingId + "; mUserId = " + MyApp.userCode);
        dataProvider.sendRequest("api/rating_addvote", new String[][]{{"rating_id", "" + _ratingId}, {"user_id", "" + MyApp.userCode}});
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(TAG, "onResume; itemId=" + itemId);

        // Reloads on every resume, including the first one after onCreate, so coming back to the
        // screen refreshes the list and the counters.
        loadData();
    }

    private void updateView() {
        // Reveals the vote info block and shows the vote total and the review count on two lines;
        // for the reviews above that is 7 and 2.
        llAddVoteInfo.setVisibility(View.VISIBLE);
        String strRatings = mVotes + " оценок\n" + mReviews + " отзывов";
        tvRating.setText(strRatings);
        Log.d(TAG, "updateView; strRatings = " + strRatings);
    }

}
