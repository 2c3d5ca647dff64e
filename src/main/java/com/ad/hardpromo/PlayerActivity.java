/*
 * Plays one randomly chosen promo video full screen, then turns the screen into an install card
 * with an icon, title, votes, stars and a download button. onCreate wires everything as Rx
 * streams: the first promo from HardPromo.randomPromoObservable supplies the video, bitmap, market
 * link and duration, MediaPlayer listeners feed local subjects, and lifecycle observables from the
 * base class pause, resume and tear these down. After each prepare, a 250 ms timer pushes the
 * position and remaining time into skipIntervalBehavior, which reStartIntervals turns into a
 * countdown or an early switch to the close button. Static subjects carry the rewarded flag, promo
 * id and ad type across instances and into the shown, click, complete and closed events.
 */
package com.ad.hardpromo;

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

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The onDestroyed, onPaused, onResumed, onStop and onBack observables inherited from RxActivity
 * bound every subscription below.
 */
public class PlayerActivity extends RxActivity {

  private static final String TAG_LOGGER = "PlayerActivity";
  // static values are shared between different activity instances
  private static BehaviorSubject<Boolean> rewardedCrossPromo = BehaviorSubject.create(false);
  /**
   * Read by every shown, click, complete and closed event, so it stays empty if playback never
   * starts.
   */
  private static BehaviorSubject<String> promoId = BehaviorSubject.create("");
  /**
   * Only read in this class, so non-rewarded events carry "interstitial" unless something else
   * changes it.
   */
  private static BehaviorSubject<String> adType = BehaviorSubject.create("interstitial");

  /**
   * Holds (current position, remaining ms) pairs from the timer. Because it is static, a new
   * instance first receives the last pair of an earlier one, which reStartIntervals skips.
   */
  private static BehaviorSubject<Pair<Integer, Integer>> skipIntervalBehavior = BehaviorSubject.create(Pair.create(0, 0));
  /**
   * Loaded asynchronously in onCreate and copied into icon on each timer tick, so the icon stays
   * blank until the load finishes.
   */
  private Bitmap interstitialBitmap;

  private Button videoCounter;
  private Button downloadButton;
  private TextView votes;
  private TextView gameTitle;
  private ImageView icon;
  private LinearLayout starsContainer;
  private ImageView[] stars;
  /**
   * Video length in ms from RxUtils.MediaPlayer.getDuration, and zero until that result arrives.
   */
  private int duration;
  /**
   * Playback position in ms, saved on pause and restored on a later resume.
   */
  private int seekPosition;

  private RelativeLayout interstitial;
  private ImageButton soundButton;
  private ImageView close;
  private VideoView videoView;
  private MediaPlayer mediaPlayer;

  private int votesVal = 100;
  /**
   * Milliseconds of playback after which a non-rewarded promo switches to its close button.
   */
  private int skipInterval = 9 * 1000;
  /**
   * Set on prepare so the countdown reaches zero near skipInterval rather than at the end of the
   * video.
   */
  private int diff = 0;
  private double rating = 4.5;
  private final long UPDATE_COUNTER_TIME = 250;
  /**
   * Replays its value to each subscriber; prepare re-emits it so a new MediaPlayer receives the
   * current volume.
   */
  private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);

  /**
   * An AsyncSubject delivers only its last value, and only on completion, so each onNext given to
   * these is followed by onCompleted.
   */
  private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
  private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
  /**
   * Unlike the others, this can emit many times, and each emission restarts the counter streams.
   */
  private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
  private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without the extra, the static flag keeps whatever an earlier instance or the initial false
    // left in it.
    Bundle b = getIntent().getBundleExtra("Bundle");
    if (b != null) {
      rewardedCrossPromo.onNext(b.getBoolean("rewarded"));
    }
    // Must run before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.ssd_activity_player);
    // The subscriptions below dereference these views, so binding has to come first.
    bindViews();


    // click on sound_button toggles mute until onDestroy
    RxUtils.viewClickAsObservable(soundButton)
        .takeUntil(onDestroyed)
        .subscribe(v -> {
          mute.onNext(!mute.getValue());
        });
    // The two subscriptions split on the mute state. The null check drops toggles made before
    // prepare, and prepare replays the value later.
    mute
        .filter(aBoolean -> mediaPlayer != null)
        .filter(aBoolean -> !aBoolean)
        .subscribe(
            aBoolean ->
            {
              mediaPlayer.setVolume(1.0f, 1.0f);
              soundButton.setImageResource(R.drawable.sound_on_btn);
            });
    mute
        .filter(aBoolean -> mediaPlayer != null)
        .filter(aBoolean -> aBoolean).subscribe(
        aBoolean -> {
          mediaPlayer.setVolume(0.0f, 0.0f);
          soundButton.setImageResource(R.drawable.sound_off_btn);
        });

    // Only the first promo is used. Inside concatMap the steps run in order on the main thread:
    // set the URI, focus, start, then publish the shown event.
    HardPromo.randomPromoObservable.take(1)
        .doOnNext(promo -> rating = promo.rating)
        .doOnNext(promo -> votesVal = promo.votes)
        .doOnNext(promo -> gameTitle.setText(promo.title))
        .concatMap(promo ->
            RxUtils.MediaPlayer.getRawURI(this, promo.video)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(videoView::setVideoURI)
                .doOnNext(u -> RxUtils.Debug.logThread())
                .map(u -> videoView)
                .doOnNext(VideoView::requestFocus)
                .doOnNext(VideoView::start)
                .doOnNext(v -> {
                  // The id is the video file name up to its first dot, for example "abc.mp4" gives
                  // "abc".
                  promoId.onNext(promo.video.split("\\.")[0]);
                  if (rewardedCrossPromo.getValue()) {
                    Rx.publish("promo_rewarded_shown", "inner", "promo_id", promoId.getValue());
                  } else {
                    Rx.publish("promo_interstitial_shown", "inner", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
                  }
                })
                .map(v -> null)
                .mergeWith(
                    RxUtils.Assets.getBitmap(this, promo.image)
                        .doOnNext(bitmap -> interstitialBitmap = bitmap)
                        .map(bitmap -> null))
                .mergeWith(
                    Observable.just(promo.market_url)
                        .map(Uri::parse)
                        .doOnNext(uri -> subscribeDownload(this, uri))
                        .map(u -> null))
                .mergeWith(
                    RxUtils.MediaPlayer.getDuration(this, promo.video)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(d -> duration = d)
                        .doOnNext(d -> Logger.i(TAG_LOGGER, "Duration: " + d))
                        .map(d -> null)))
        .toCompletable()
        .subscribe(
            () -> {},
            e -> finish());

    // Rewarded promos hide the install card during playback, and the completion handler shows it
    // again.
    rewardedCrossPromo
        .filter(aBoolean -> aBoolean)
        .takeUntil(onDestroyed)
        .doOnNext(shown -> interstitial.setVisibility(View.INVISIBLE))
        .subscribe(rewarded -> Logger.i(TAG_LOGGER, "video rewarded is "+ rewarded +" : interstitial invisible"));

    // Pauses and stores the position only until the video has finished or failed.
    onPaused
        .takeUntil(onVideoPlayed.mergeWith(onVideoError))
        .subscribe(v -> {
          videoView.pause();
          seekPosition = videoView.getCurrentPosition();
        });

    onResumed
        .skip(1)
        .takeUntil(onVideoPlayed.mergeWith(onVideoError))
        .subscribe(v -> {
          videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));
          videoView.seekTo(seekPosition);
          videoView.start();
        });
    // resumed after the video was played: show its last second again
    onResumed.withLatestFrom(onVideoPlayed, ((aVoid, mp) -> mp))
        .subscribe(mp -> {
          // Runs only once onVideoPlayed has emitted. For example, a 30000 ms video seeks to
          // 29000.
          videoView.seekTo(duration - 1000);
          videoView.start();
        });

    onDestroyed
        .subscribe(v -> {
          videoView = null;
          // Completing these subjects also ends the streams that use them in takeUntil, including
          // the ones in reStartIntervals.
          mute.onCompleted();
          onVideoPlayed.onCompleted();
          onVideoPrepared.onCompleted();
          onVideoCompleted.onCompleted();
          onVideoError.onCompleted();

          if (rewardedCrossPromo.getValue()) {
            Rx.publish("promo_rewarded_closed", "inner", "promo_id", promoId.getValue());
          } else {
            Rx.publish("promo_interstitial_closed", "inner", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
          }
        });

    videoView.setOnCompletionListener(mediaPlayer -> {
      // onCompleted is what makes the AsyncSubject hand the player to its subscribers.
      onVideoCompleted.onNext(mediaPlayer);
      onVideoCompleted.onCompleted();
    });

    videoView.setOnPreparedListener(mediaPlayer -> {
      onVideoPrepared.onNext(mediaPlayer);
    });

    // Returning true marks the error as handled, so VideoView neither shows its own error dialog
    // nor calls the completion listener.
    videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
      Logger.e("inner", "MediaPlayer onError what: " + what + ", extra: " + extra);
      onVideoError.onNext(mediaPlayer);
      onVideoError.onCompleted();
      return true;
    });

    // Completion and error both count as played: the player is forwarded into onVideoPlayed, which
    // then emits, and the install card replaces the video.
    onVideoCompleted
        .mergeWith(onVideoError)
        .takeUntil(onDestroyed)
        .doOnNext(onVideoPlayed::onNext)
        .doOnNext(v -> onVideoPlayed.onCompleted())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(mp -> {
          if(rewardedCrossPromo.getValue()) {
            Rx.publish("promo_rewarded_complete", "inner", "value", 3, "promo_id", promoId.getValue());
          }
          changeRepresent();
          interstitial.setVisibility(View.VISIBLE);
          soundButton.setVisibility(View.INVISIBLE);

        });

    onVideoPrepared
        .takeUntil(onDestroyed)
        .doOnNext(mp -> mediaPlayer = mp)
        .doOnNext(mp -> mute.onNext(mute.getValue()))
        .doOnNext(mp -> reStartIntervals())
        .doOnNext(mp -> diff = duration - mp.getCurrentPosition() - skipInterval - 1000)
        .concatMap(mp ->
            Observable
                .interval(UPDATE_COUNTER_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .takeUntil(onVideoCompleted)
                .map(v -> duration - mp.getCurrentPosition())
                .takeUntil(onPaused))
        .doOnError(e -> Logger.e("inner", e))
        .onErrorResumeNext(Observable.empty())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(remaining -> icon.setImageBitmap(interstitialBitmap))
        .subscribe(val -> {
          skipIntervalBehavior.onNext(Pair.create(videoView.getCurrentPosition(), val));
        });

    // Back presses close the activity only after onVideoCompleted has emitted, so they are ignored
    // while the video plays.
    onBack.skipUntil(onVideoCompleted).takeUntil(onDestroyed)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            v -> finish());
  }

  // opens the market url on download button or icon click, closes the activity once it is stopped
  private static void subscribeDownload(PlayerActivity activity, Uri marketUri) {
    // combineLatest emits once both the first download touch or icon click and an onStop emission
    // have arrived. Only then does the activity finish and the click event get published.
    Observable.combineLatest(
        RxUtils.viewTouchAsObservable(activity.downloadButton)
            .takeUntil(activity.onDestroyed)
            .mergeWith(
                RxUtils.viewClickAsObservable(activity.findViewById(R.id.icon)))
            .take(1)
            .map(v -> new Intent(Intent.ACTION_VIEW, marketUri))
            .doOnNext(activity::startActivity),
        activity.onStop,
        (s, o) -> s
    )
    .doOnNext(s -> activity.finish())
    .doOnNext(v -> {
      if (rewardedCrossPromo.getValue()) {
        Rx.publish("promo_rewarded_click", "inner", "promo_id", promoId.getValue());
      } else {
        Rx.publish("promo_interstitial_click", "inner", "promo_id", promoId.getValue(), "ad_type", adType.getValue());
      }
    }).subscribe(
        s -> Logger.d(TAG_LOGGER, "app close after open url "), Throwable::printStackTrace);
  }

  /**
   * The card views are looked up inside interstitial, and the stars array follows display order 1
   * to 5.
   */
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

  private void reStartIntervals() {
    // Interstitial only: once position exceeds skipInterval, switch to the close button a single
    // time. Both subscriptions end at the next prepared event, or at destroy, which completes
    // onVideoPrepared.
    skipIntervalBehavior
        .skip(1)
        .takeUntil(onVideoPrepared)
        .filter(v -> v.first > skipInterval && !rewardedCrossPromo.getValue())
        .take(1)
        .doOnNext(m -> changeRepresent())
        .subscribe(progress -> Logger.d(TAG_LOGGER, "timer switch close button"));
    skipIntervalBehavior
        .skip(1)
        .takeUntil(onVideoPrepared)
        .filter(v -> v.first <= skipInterval || rewardedCrossPromo.getValue())
        .map(v -> rewardedCrossPromo.getValue()? v.second + 1500 : v.second - diff)
        .subscribe(d -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(d))));
  }

  /**
   * Swaps the playback UI for the install card by hiding the counter, showing close, restyling the
   * card and filling the stars. It runs on skip timeout and again at video end.
   */
  private void changeRepresent() {
    videoCounter.setVisibility(View.GONE);
    close.setVisibility(View.VISIBLE);
    close.setOnClickListener(v -> finish());
    // With zero votes, the votes view stays as the layout left it.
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
    Animation anim = AnimationUtils.loadAnimation(this, R.anim.pinghard);
    downloadButton.startAnimation(anim);
    starsContainer.setVisibility(View.VISIBLE);
    setRating();
  }

  private void setRating() {
    // For positive ratings, lastFullStar is the index of the last full star. Example: 4.5 gives stars 1–4
    // full and star 5 half, while 4.0 leaves star 5 empty.
    int lastFullStar = (int) rating -1;
    for (int i = 0; i < 5; i++) {
      if (i <= lastFullStar) {
        stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.full_star));
      } else if (rating > i) {
        stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.half_star));
      } else if (rating < i + 1) {
        stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_star));
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Any value other than "portrait" locks to sensor landscape, and the check runs on every
    // start.
    if (HardPromo.orientation.getValue().equals("portrait")) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }
}
