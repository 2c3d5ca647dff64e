/*
 * Plays a cached cross-promotion video full screen, then turns the screen into an interstitial
 * card with the promoted app's icon, title, vote count, star rating and a button that opens its
 * store link. All wiring happens in onCreate as Rx chains. The promo JSON yields the video path,
 * the image and the store URI. MediaPlayer listeners feed subjects that drive the countdown, the
 * switch to a close button, muting and the completion state. Lifecycle subjects from RxActivity
 * pause, resume or end the screen. Analytics events go through Rx.publish when the promo is shown,
 * clicked, completed and closed.
 */
package com.ad.crosspromo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;
import com.mirorix.utils.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class VideoActivity extends RxActivity {

    private static final String TAG_LOGGER = "PromoVideoActivity";

    /**
     * These subjects are static, so their values outlive the activity: the rewarded flag is only
     * updated when the intent carries a Bundle, otherwise the value from an earlier showing stays.
     */
    private static BehaviorSubject<Boolean> rewardedCrossPromo = BehaviorSubject.create(false);
    /**
     * Each counter tick sends (current position, remaining ms) here; reStartIntervals reads it to
     * update the counter or switch to the close button.
     */
    private static BehaviorSubject<Pair<Integer, Integer>> skipIntervalBehavior = BehaviorSubject.create(Pair.create(0, 0));
    private static BehaviorSubject<Integer> presentIntervalBehavior = BehaviorSubject.create(0);
    private static BehaviorSubject<String> promoId = BehaviorSubject.create("");
    private static BehaviorSubject<String> adType = BehaviorSubject.create("interstitial");

    private int presentInterval = 5000;
    /**
     * Countdown tick period in ms, so the counter is refreshed four times per second.
     */
    private final long UPDATE_COUNTER_TIME = 250;
    private int duration;

    private Bitmap interstitialBitmap;

    private File cache;

    private VideoView videoView;
    private Button videoCounter;
    private ImageButton soundButton;
    private RelativeLayout interstitial;
    private ImageView icon;
    private TextView votes;
    private TextView gameTitle;
    private Button downloadButton;
    private LinearLayout starsContainer;
    private ImageView[] stars;
    private boolean isPromoVideoPlayed;
    private MediaPlayer mediaPlayer;
    private int seekPosition;
    private ImageView close;

    private int votesVal;
    /**
     * Playback position in ms after which a non-rewarded video offers the close button; the promo
     * chain in onCreate may overwrite it.
     */
    private int skipInterval = PartnerPromo.STANDARD_SKIP_INTERVAL;
    /**
     * Offset set on each prepare so the counter counts down to the skip point rather than to the
     * end of the video; see reStartIntervals.
     */
    private int diff = 0;
    private double rating = 4.5;

    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);
    /**
     * AsyncSubjects emit only their last value, and only on completion, so onVideoPlayed signals
     * "finished or failed" exactly once.
     */
    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    /**
     * A PublishSubject, unlike the AsyncSubjects, passes every prepared event through as it
     * happens.
     */
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The optional extra supplies "rewarded" and "skip_interval"; without it both fall back to
        // the static flag and the default interval.
        Bundle bundle = getIntent().getBundleExtra("Bundle");
        if (bundle != null) {
            rewardedCrossPromo.onNext(bundle.getBoolean("rewarded"));
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ssd_activity_player);

        bindViews();

        // Video and image files are looked up in this directory by their hash names.
        cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();

        // cache() makes the promo JSON load once and replays it to every later flatMap(a ->
        // promoJson) in this chain, so each step reads the same object.
        Observable<JSONObject> promoJson = PartnerPromo.getInterstitialJson().cache();

        // Reads votes, title and rating, then builds the video path from eco_video_hash, taking
        // the promo id as the part before the first dot ("abc.mp4" gives "abc"). The chain then
        // starts the video, loads the image into interstitialBitmap and arms the store link.
        // Finally it sets skipInterval from a nonzero bundle skip_interval, else from the video
        // duration if known, else keeps the default. Any error, such as check finding a file
        // missing, finishes the activity.
        promoJson.doOnNext(object -> votesVal = object.has("votes") ? object.optInt("votes") : 0)
                .doOnNext(object -> gameTitle.setText(object.optString("title")))
                .doOnNext(object -> rating = object.optDouble("rating"))
                .map(object -> Observable.fromCallable(() -> object.optString("eco_video_hash"))
                        .filter(hash -> hash != null)
                        .doOnNext(hash -> promoId.onNext(hash.split("\\.")[0]))
                        .map(hash -> cache.toString() + File.separator + hash)
                )
                .concatMap(pathObservable -> pathObservable)
                .concatMap(this::check)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(path -> videoView.setVideoPath(path))
                .map(path -> videoView)
                .doOnNext(a -> {
                    // The shown event fires once the video path is set, just before playback
                    // starts.
                    if (rewardedCrossPromo.getValue()) {
                        Rx.publish("promo_rewarded_shown", "crosspromo", "promo_id", promoId.getValue());
                    } else {
                        Rx.publish("promo_interstitial_shown", "crosspromo", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
                    }
                })
                .doOnNext(a -> videoView.start())
                .flatMap(a -> promoJson)
                .map(object -> cache.toString() + File.separator + object.optString("image_hash"))
                .flatMap(this::check)
                .observeOn(Schedulers.io())
                .map(BitmapFactory::decodeFile)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(bitmap -> interstitialBitmap = bitmap)
                .flatMap(object -> promoJson)
                .map(object -> object.optString("market_url"))
                .map(Uri::parse)
                .doOnNext(uri -> {
                    // The store intent starts on the first download-button touch or icon click,
                    // because take(1) allows only one. combineLatest then waits for onStop, so
                    // finish and the click event only happen after the store screen has covered
                    // this activity.
                    Observable.combineLatest(
                            RxUtils.viewTouchAsObservable(downloadButton).takeUntil(onDestroyed)
                                    .mergeWith(RxUtils.viewClickAsObservable(findViewById(R.id.icon)))
                                    .take(1)
                                    .doOnNext(a -> Logger.d("crash", "" + Thread.currentThread()))
                                    .map(a -> new Intent(Intent.ACTION_VIEW, uri))
                                    .doOnNext(this::startActivity),
                            onStop,
                            (a, b) -> a
                    ).doOnNext(a -> finish())
                            .doOnNext(intent -> {
                                if (rewardedCrossPromo.getValue()) {
                                    Rx.publish("promo_rewarded_click", "crosspromo", "promo_id", promoId.getValue());
                                } else {
                                    Rx.publish("promo_interstitial_click", "crosspromo", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
                                }
                            }).subscribe(a -> Logger.d(TAG_LOGGER, "app close after open url "), Throwable::printStackTrace);
                })
                .flatMap(a -> promoJson)
                .doOnNext(object -> skipInterval = bundle != null && bundle.getInt("skip_interval") != 0
                        ? bundle.getInt("skip_interval")
                        : videoView.getDuration() > 0 ? videoView.getDuration() : skipInterval)
                .toCompletable()
                .subscribe(() -> {
                }, error -> finish());

        // Each click flips the mute state; the two subscribers below apply it.
        RxUtils.viewClickAsObservable(soundButton)
                .takeUntil(onDestroyed).subscribe(o -> mute.onNext(!mute.getValue()));

        // Volume changes need the MediaPlayer from the prepared listener; until it exists, mute
        // emissions are dropped, and the prepare chain re-emits the current value to apply it.
        mute.filter(muted -> mediaPlayer != null)
                .filter(muted -> !muted)
                .subscribe(muted -> {
                            mediaPlayer.setVolume(1, 1);
                            soundButton.setImageResource(R.drawable.sound_on_btn);
                        }
                );

        mute.filter(muted -> mediaPlayer != null)
                .filter(muted -> muted)
                .subscribe(muted -> {
                            mediaPlayer.setVolume(0, 0);
                            soundButton.setImageResource(R.drawable.sound_off_btn);
                        }
                );

        // The BehaviorSubject replays the current flag, so a rewarded showing hides the
        // interstitial card from the start.
        rewardedCrossPromo.filter(rewarded -> rewarded)
                .takeUntil(onDestroyed)
                .doOnNext(rewarded -> interstitial.setVisibility(View.INVISIBLE))
                .subscribe(a -> Logger.i(TAG_LOGGER, "video rewarded is " + a + " : interstitial invisible"));

        // Keeps the pause position for the resume handler, but only while the video has neither
        // finished nor failed.
        onPaused
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(a -> {
                    videoView.pause();
                    seekPosition = videoView.getCurrentPosition();
                });

        // skip(1) ignores the first resume emission. For a 30000 ms video paused at 12000 ms, the
        // counter shows "18" before playback resumes there.
        onResumed
                .skip(1)
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(a -> {
                    videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));
                    videoView.seekTo(seekPosition);
                    videoView.start();
                });

        // withLatestFrom only passes resumes after onVideoPlayed has a value. Resuming then seeks
        // to one second before the end and plays that last second.
        onResumed
                .withLatestFrom(onVideoPlayed, (a, mp) -> mp)
                .subscribe(mp -> {
                    videoView.seekTo(duration - 1000);
                    videoView.start();
                });

        // Completing the subjects ends every chain that uses them with takeUntil or skipUntil,
        // then the closed event is published.
        onDestroyed.subscribe(a -> {
            videoView = null;
            mute.onCompleted();
            onVideoPlayed.onCompleted();
            onVideoPrepared.onCompleted();
            onVideoCompleted.onCompleted();
            onVideoError.onCompleted();
            if (rewardedCrossPromo.getValue()) {
                Rx.publish("promo_rewarded_closed", "crosspromo", "promo_id", promoId.getValue());
            } else {
                Rx.publish("promo_interstitial_closed", "crosspromo", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
            }
        });

        videoView.setOnCompletionListener(mp -> {
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onCompleted();
        });
        videoView.setOnPreparedListener(mp -> {
            onVideoPrepared.onNext(mp);
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG_LOGGER, "MediaPlayer onError what: " + what + ", extra: " + extra);
            onVideoError.onNext(mp);
            onVideoError.onCompleted();
            return true;
        });

        // Completion or error both count as "played": the card is restyled, shown and the sound
        // button hidden.
        onVideoCompleted.mergeWith(onVideoError)
                .takeUntil(onDestroyed)
                .doOnNext(mp -> onVideoPlayed.onNext(mp))
                .doOnNext(mp -> onVideoPlayed.onCompleted())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mp -> {
                    if (rewardedCrossPromo.getValue()) {
                        Rx.publish("promo_rewarded_complete", "crosspromo", "value", 3, "promo_id", promoId.getValue());
                    }
                    changeRepresent();
                    interstitial.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.INVISIBLE);
                });

        // On each prepare, the chain stores the player and duration, reapplies mute and
        // re-subscribes the interval handlers. It then ticks every 250 ms until completion or
        // pause with remaining = duration - position. Errors are logged and end the stream
        // quietly.
        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(mp -> mediaPlayer = mp)
                .doOnNext(mp -> duration = mp.getDuration())
                .doOnNext(mp -> mute.onNext(mute.getValue()))
                .doOnNext(mp -> reStartIntervals())
                .doOnNext(mp -> diff = duration - mp.getCurrentPosition() - skipInterval - 1000)
                .concatMap(mp ->
                        Observable.interval(UPDATE_COUNTER_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .takeUntil(onVideoCompleted)
                                .map(a -> duration - mp.getCurrentPosition())
                                .takeUntil(onPaused)
                )
                .doOnError(error -> Logger.e(TAG_LOGGER, error))
                .onErrorResumeNext(Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(a -> icon.setImageBitmap(interstitialBitmap))
                .subscribe(remaining -> {
                    skipIntervalBehavior.onNext(Pair.create(videoView.getCurrentPosition(), remaining));
                    presentIntervalBehavior.onNext(videoView.getCurrentPosition());
                });

        // Back only finishes once the video completed; onBackPressed ignores it until then.
        onBack.skipUntil(onVideoCompleted).takeUntil(onDestroyed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(a -> finish());
    }

    private void bindViews() {
        close = findViewById(R.id.close);
        videoView = findViewById(R.id.video_view);
        soundButton = findViewById(R.id.sound_button);
        videoCounter = findViewById(R.id.video_downcounter);
        interstitial = findViewById(R.id.interstitial);
        icon = interstitial.findViewById(R.id.icon);
        votes = interstitial.findViewById(R.id.votes);
        gameTitle = interstitial.findViewById(R.id.game_title);
        downloadButton = interstitial.findViewById(R.id.download_button);
        starsContainer = interstitial.findViewById(R.id.stars_container);
        stars = new ImageView[5];
        stars[0] = starsContainer.findViewById(R.id.star1);
        stars[1] = starsContainer.findViewById(R.id.star2);
        stars[2] = starsContainer.findViewById(R.id.star3);
        stars[3] = starsContainer.findViewById(R.id.star4);
        stars[4] = starsContainer.findViewById(R.id.star5);
    }

    /**
     * The first subscription switches a non-rewarded video to the close button once, as soon as
     * the position passes skipInterval.
     */
    private void reStartIntervals() {
        // The static subject replays its last value, which may be the initial (0, 0) or a pair
        // left by earlier playback; skip(1) ignores it. A new pair of subscriptions is added on
        // every prepared event and ends at the next one, or at destroy, which completes
        // onVideoPrepared.
        skipIntervalBehavior.skip(1)
                .takeUntil(onVideoPrepared)
                .filter(progress -> progress.first > skipInterval && !rewardedCrossPromo.getValue())
                .take(1)
                .doOnNext(a -> changeRepresent())
                .subscribe(a -> Logger.d(TAG_LOGGER, "timer switch close button"));

        // Shows remaining - diff, which equals skipInterval + 1000 + prepare position - current
        // position. For example, with skip 5000 and prepare at 0, it reads "6" at start and "1" at
        // 5000 ms. Rewarded videos show time to the end plus 1500 ms instead: 10000 remaining
        // reads "11".
        skipIntervalBehavior.skip(1)
                .takeUntil(onVideoPrepared)
                .filter(progress -> progress.first <= skipInterval || rewardedCrossPromo.getValue())
                .map(progress -> rewardedCrossPromo.getValue() ? progress.second + 1500 : progress.second - diff)
                .subscribe(remaining -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(remaining))));
    }

    /**
     * Can run twice, from the skip timer and from completion; it only restyles views, so repeating
     * it just restarts the ping animation. Setting isPromoVideoPlayed lets back close the screen.
     */
    private void changeRepresent() {
        videoCounter.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(view -> finish());
        // The plain value is immediately replaced by the "(n)" form.
        if (votesVal != 0) {
            votes.setText(String.valueOf(votesVal));
            votes.setVisibility(View.VISIBLE);
            votes.setText(String.format("(%d)", votesVal));
            votes.setTextColor(Color.parseColor("#6c6c6c"));
        }
        icon.setBackgroundColor(Color.parseColor("#ffffff"));
        interstitial.setBackgroundColor(Color.parseColor("#ffffff"));
        gameTitle.setTextColor(Color.parseColor("#FF000000"));
        gameTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        downloadButton.setBackgroundResource(R.drawable.rounded_button);
        Animation pingAnimation = AnimationUtils.loadAnimation(this, R.anim.ping);
        downloadButton.startAnimation(pingAnimation);
        starsContainer.setVisibility(View.VISIBLE);
        setRating();
        isPromoVideoPlayed = true;
    }

    /**
     * Star i is full up to floor(rating) - 1, then half while rating > i, else empty. For example,
     * 4.5 gives four full stars and one half star, and 3.0 gives three full and two empty.
     */
    private void setRating() {
        int fullStarsCount = (int) rating - 1;
        for (int i = 0; i < 5; i++) {
            if (i <= fullStarsCount) {
                stars[i].setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.full_star)
                );
            } else if (rating > i) {
                stars[i].setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.half_star)
                );
            } else if (rating < i + 1) {
                stars[i].setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.empty_star)
                );
            }
        }
    }

    // Emits the path if the file exists, errors if it does not, and emits nothing for an empty path.
    final Observable<String> check(String path) {
        // groupBy on file existence splits the path into two cases; the "missing" group is turned
        // into an error, and null paths are filtered out like empty ones.
        return Observable.just(path)
                .filter(a -> a != null && !a.isEmpty())
                .groupBy(a -> new File(a).exists())
                .concatMap(a -> !a.getKey() ? Observable.error(new Exception(path + " not exist")) : a);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the card has switched to its close state.
        if (isPromoVideoPlayed) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any orientation value other than "portrait" locks the screen to sensor landscape.
        if (PartnerPromo.orientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

}
