// Stand-in for the Facebook SDK's ProfilePictureView: it loads no picture; for a set profile id it draws a plain
// round placeholder, so the signed-in state shows.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String profileId;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3B5998);
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (profileId != null) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
