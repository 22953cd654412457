/*
 * Full-size overlay that dims the content beneath it and shows an animated progress image with a
 * message. Inflation wires up the child views and attaches the frame animation to the image's
 * background. showLoadingPanel and dismissLoadingPanel then switch visibility with fade animations
 * and start or stop the frame animation, so both need onFinishInflate to have run first. onDraw
 * paints the translucent backdrop before the children are drawn on top.
 */
package jp.valdefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valdefen.sangoku.R;

public class LoadingPanel extends LinearLayout {
    private static final float RATIO = 0.5f;

    private ImageView dogProgressImageView;
    private TextView dogProgressMessage;
    private Paint paint;
    private AnimationDrawable dogProgressAnimation;

    /**
     * コンストラクタ
     * 
     * @param context
     * @param attrs
     */
    public LoadingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout, being a ViewGroup, skips onDraw by default; without this line the dimming
        // backdrop would never be painted.
        setWillNotDraw(false);

        paint = new Paint();
        // Black with alpha 0x88 (136 of 255), so roughly half of what lies behind the panel shows
        // through.
        paint.setARGB(0x88, 0x00, 0x00, 0x00);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.ViewGroup#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        // Both ids must exist among the inflated children; otherwise these fields stay null and
        // the show and dismiss methods throw.
        dogProgressImageView = (ImageView) findViewById(R.id.dogProgressImage);
        dogProgressMessage = (TextView) findViewById(R.id.progressMessage);

        // 犬アニメーションを設定
        dogProgressAnimation = (AnimationDrawable) getResources()
                .getDrawable(R.drawable.loading_panel_anim);
        dogProgressImageView.setBackgroundDrawable(dogProgressAnimation);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = this.getHeight();
        int width = this.getWidth();

        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, height);
        path.lineTo(width, height);
        path.lineTo(width, 0);
        path.lineTo(0, 0);

        path.setFillType(Path.FillType.WINDING);
        canvas.drawPath(path, paint);
    }

    /**
     * ロードパネルが表示されているか
     * 
     * @return
     */
    @Override
    public boolean isShown() {
        // Checks only this view's own visibility, unlike the framework version, which also looks
        // at its ancestors.
        if (this.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ロードパネルを表示する
     * 
     * @param messageId
     *            メッセージのID
     * @return ロードパネルの表示を実行したか
     */
    public boolean showLoadingPanel(int messageId) {
        // An already visible panel returns false, so repeated calls neither restart the fade nor
        // replace the message.
        if (this.getVisibility() == View.VISIBLE) {
            return false;
        }

        dogProgressMessage.setText(messageId);

        setVisibility(View.VISIBLE);
        setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));

        post(new Runnable() {
            public void run() {
                dogProgressAnimation.start();
            }
        });

        return true;
    }

    /**
     * ロードパネルを非表示にする
     * 
     * @return 削除を実行したか
     */
    public boolean dismissLoadingPanel() {
        // Only GONE counts as hidden here, so a panel set INVISIBLE elsewhere is still faded,
        // stopped and set GONE.
        if (this.getVisibility() == View.GONE) {
            return false;
        }
        setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.fadeout));
        dogProgressAnimation.stop();
        setVisibility(View.GONE);

        return true;
    }
}
