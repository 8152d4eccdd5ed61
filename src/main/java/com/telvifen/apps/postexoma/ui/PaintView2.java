/*
 * Whiteboard view that keeps each stroke as a FingerPath of path, colour and width, and on every
 * frame clears a fixed 5000 by 2800 offscreen bitmap, redraws all strokes onto it and copies it to
 * the screen. Local touches build smoothed paths and record their points multiplied by
 * scaleFactor; when the finger lifts, the points are pushed to the board's paths in Firebase.
 * Paths added elsewhere arrive through a child listener and are replayed by dividing the points
 * back. initPaint supplies the bitmap, point list and database reference that the other methods
 * use.
 */
package com.telvifen.apps.postexoma.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvifen.apps.postexoma.model.PathDB;
import com.telvifen.apps.postexoma.model.Point;
import com.telvifen.apps.postexoma.model.PointDB;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class PaintView2 extends View {

    public static final int DEFAULT_BG_COLOR = 0xFFFFFFFF;
    public static final int DEFAULT_COLOR = 0xFFFF0000;
    private Path mPath, mPathRemote;
    private Paint mPaint;
    /**
     * Strokes in drawing order; both local and replayed strokes are appended here, and none are
     * removed.
     */
    private ArrayList<FingerPath> paths = new ArrayList<>();
    private int currentColor;
    private int lastColor = DEFAULT_BG_COLOR;
    private int backgroundColor = DEFAULT_BG_COLOR;
    private float strokeWidth;
    private float lastWidth = -1;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

    private float mX, mY, mXremote, mYremote;
    DatabaseReference myRef;

    /**
     * Multiplier from view coordinates to stored ones; stored points and widths are divided by it
     * on replay.
     */
    float scaleFactor = 3.8461537f;
    /**
     * Keys of the paths this view pushed, so their onChildAdded is treated as its own and not
     * replayed.
     */
    private java.util.HashSet<String> pushedKeys = new java.util.HashSet<String>();
    private ChildEventListener pathsListener;
    /**
     * False by default, so touches are ignored until setPenMode(true) is called.
     */
    boolean isPenMode;


    public PaintView2(Context context) {
        this(context, null);
    }

    public PaintView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One shared paint; onDraw sets its colour and width for each stroke before drawing it.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xff);
    }

    /**
     * Clears the whole board node, including paths and status, before listening. Must run before
     * touch events, because it creates points, myRef and the bitmap. A listener from an earlier
     * call is removed first.
     */
    public void initPaint(String boardId) {
        mBitmap = Bitmap.createBitmap(5000, 2800, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        currentColor = DEFAULT_COLOR;
        // The default width is held in view units, so the pushed width, strokeWidth times
        // scaleFactor, comes back to 5.
        strokeWidth = 5.0f / scaleFactor;
        points = new ArrayList<>();
        if (pathsListener != null)
            myRef.child("paths").removeEventListener(pathsListener);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        myRef = database.getReference("boards").child(boardId);
        myRef.removeValue();
        DatabaseReference pathsRef = myRef.child("paths");

        pathsListener = pathsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (!pushedKeys.contains(dataSnapshot.getKey())) {
                    PathDB path = dataSnapshot.getValue(PathDB.class);
                    reDrawPath(path);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pathsListener != null)
            myRef.child("paths").removeEventListener(pathsListener);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The offscreen bitmap is wiped with the background colour each frame, so every stroke is
        // drawn again from its path.
        mCanvas.drawColor(backgroundColor);

        for (FingerPath fp : paths) {
            mPaint.setColor(fp.color);
            mPaint.setStrokeWidth(fp.strokeWidth);
            mPaint.setMaskFilter(null);

            mCanvas.drawPath(fp.path, mPaint);
        }
        // The bitmap is drawn at the view's origin, and any part beyond the view's size is
        // clipped.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.restore();
    }

    private void reDrawPath(PathDB pathDB) {
        List<PointDB> pathPoints = pathDB.getPoints();
        for (int j = 0; j < pathPoints.size(); j++) {
            PointDB point = pathPoints.get(j);
            // Stored coordinates are divided back and truncated to whole pixels: a stored 160
            // becomes 41.6 and then 41.
            float x = (int) (point.getPoint().X / scaleFactor);
            float y = (int) (point.getPoint().Y / scaleFactor);
            // The first point creates the remote stroke and adds it to paths before any segment
            // exists; an empty point list adds nothing, and a single point leaves only a starting
            // position.
            if (j == 0) {
                mPathRemote = new Path();
                FingerPath fp = new FingerPath(Utils.getColorAsInt(pathDB.getColor()), pathDB.getWidth() / scaleFactor, mPathRemote);
                paths.add(fp);
                touchStartRemote(x, y);
                invalidate();
            } else if (j == pathPoints.size() - 1) {
                touchUpRemote(x, y);
                invalidate();
            } else {
                touchMoveRemote(x, y);
                invalidate();
            }
        }
    }

    private void touchStart(float x, float y) {
        mPath = new Path();
        // Colour and width are captured now, so setColor or setStrokeWidth during a stroke affects
        // only later strokes.
        FingerPath fp = new FingerPath(currentColor, strokeWidth, mPath);
        paths.add(fp);

        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;

        Point point = new Point();
        point.X = mX * scaleFactor;
        point.Y = mY * scaleFactor;
        points.add(new PointDB(System.currentTimeMillis(), point));
    }

    private void touchStartRemote(float x, float y) {
        mPathRemote.reset();
        mPathRemote.moveTo(x, y);
        mXremote = x;
        mYremote = y;


    }

    private void touchMove(float x, float y) {
        // Curves toward the midpoint of the old and new positions with the old one as control
        // point, but records the raw touch position, not the midpoint.
        mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;

        Point point = new Point();
        point.X = mX * scaleFactor;
        point.Y = mY * scaleFactor;
        points.add(new PointDB(System.currentTimeMillis(), point));
    }

    private void touchMoveRemote(float x, float y) {
        mPathRemote.quadTo(mXremote, mYremote, (x + mXremote) / 2, (y + mYremote) / 2);
        mXremote = x;
        mYremote = y;

    }

    private void touchUp() {
        // Closes the stroke with a line to the last recorded position; the lift position itself is
        // neither used nor stored.
        mPath.lineTo(mX, mY);
        // Every lift is pushed, so a tap goes out as a one-point path.
        PathDB pathDB = new PathDB(Utils.getColorAsString(currentColor), points, Utils.getConnectedUser().getUserId() + "", strokeWidth * scaleFactor);
        DatabaseReference pathRef = myRef.child("paths").push();
        // The key is recorded before the write so this instance's listener skips the new child.
        pushedKeys.add(pathRef.getKey());
        pathRef.setValue(pathDB);
        points.clear();
    }

    private void touchUpRemote(float x, float y) {
        mPathRemote.lineTo(x, y);
    }

    private java.util.ArrayList<PointDB> points;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPenMode) {
            float x = event.getX();
            float y = event.getY();

            // getAction is not masked, so pointer actions from a second finger carry index bits
            // and match no case.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchUp();
                    invalidate();
                    break;
            }
            return true;
        }
        // Outside pen mode the down event is not consumed, so the rest of that gesture goes to
        // other views.
        return false;
    }

    public void setStatusInProgress() {
        myRef.child("status").setValue("inprogress");
    }

    public void setStatusFinished() {
        myRef.child("status").setValue("finished");
    }


    public void setColor(int color) {
        currentColor = color;
    }

    /**
     * Taken as a view-unit width with no scaling, unlike the default set in initPaint.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setPenMode(boolean penMode) {
        isPenMode = penMode;
    }
}
