/*
 * Shows an about screen whose layout is chosen from the "name" string extra of the launching
 * Intent, and lets taps on the logo image cycle through product pictures. onCreate stores the
 * name, inflates one of four layouts and looks up the logo view. The click handler later reads all
 * three fields, so it relies on onCreate having run first. The other lifecycle callbacks only log
 * and pass through to the superclass.
 */
package com.norravan.bluex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * 关于页面，按设备名称显示对应布局
 */
public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";
    private ImageView iv_logo;
    /**
     * Position in the six-step picture cycle, 0 to 5. It is reset to 0 in onCreate, so a recreated
     * activity starts the cycle again.
     */
    private Integer index;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching Intent must carry extras with a "name" string, because the switch below
        // throws NullPointerException on a null String.
        name = getIntent().getExtras().getString("name");   //接收前面传过来的消息
        // Each family's "n" and "v" names share one layout, and the match is case-sensitive. Any
        // other name falls back to the same layout as the AITCOOL names.
        switch (name){
            case "AITCOOLn":
            case "AITCOOLv":
                setContentView(R.layout.activity_about_norravan);
                break;
            case "BLUETEKn":
            case "BLUETEKv":
                setContentView(R.layout.activity_about_bluetek);
                break;
            case "BLUELINKn":
            case "BLUELINKv":
                setContentView(R.layout.activity_about_bluelink);
                break;
            case "BLUESCALEn":
            case "BLUESCALEv":
                setContentView(R.layout.activity_about_bluescale);
                break;
            default:
                setContentView(R.layout.activity_about_norravan);
                break;
        }
        this.setTitle(R.string.app_name);
        index = 0;
        // The click handler dereferences this view, so whichever layout was inflated above needs a
        // view with this id.
        iv_logo = findViewById(R.id.imageViewLogo);

        Log.e(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 点击ImageViev处理程序，轮换显示产品图片
     * @param view
     */
    public void iv_about_onClickHandler(View view) {
        // Only the two AITCOOL names react to taps. For any other name the handler does nothing
        // and index stays 0.
        switch (name){
            case "AITCOOLn":
            case "AITCOOLv":
                // Each case shows one picture and moves index on. For example, a first tap at 0
                // shows the charging-scale image and sets index to 1, and the sixth tap, at 5,
                // shows the logo and wraps index back to 0.
                switch (index) {
                    case 0:
                        index++;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.norravan_charging_scale));
                        break;
                    case 1:
                        index++;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.norravan_recovery_unit));
                        break;
                    case 2:
                        index++;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.norravan_tool_kits));
                        break;
                    case 3:
                        index++;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.norravan_vacuum_pump));
                        break;
                    case 4:
                        index++;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.norravan_vacuum_pump_i));
                        break;
                    case 5:
                        index = 0;
                        iv_logo.setImageDrawable(getResources().getDrawable(R.drawable.logo_norravan));
                        break;
                }

                // A new animation runs on every tap and fades the new picture from fully
                // transparent to opaque. setFillAfter keeps it opaque once the fade ends.
                final AlphaAnimation aa_12 = new AlphaAnimation(0, 1);
                aa_12.setDuration(3000);     //动画渐变时间 ms单位
                aa_12.setFillAfter(true);    //图片动画停在渐变完成的状态

                iv_logo.startAnimation(aa_12);
                break;
            default:
                break;
        }
    }

}
