/*
 * Models and draws one swimmer: a round head with a wiggling Tail, an optional avatar bitmap, a
 * nickname and up to five speech bubbles. Each frame, steer turns the heading toward a point and
 * eases speed toward targetSpeed. move then advances the position, copies it into the UserProfile
 * for the self tadpole and, when visible, ages bubbles and updates the tail. draw renders only if
 * the last move found the tadpole in view. idleCount grows on every move and is reset by steering,
 * which fades the drawing after long stillness. fetchAvatar blocks on the network until release
 * clears alive.
 */
package com.nordario.hi.android.game.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.nordario.hi.android.util.FileNetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Tadpole {
	private String userId;
	
	private float posX;
	private float posY;
	
	/**
	 * Heading in radians; 2π starts it pointing the same way as 0.
	 */
	private float heading = 2 * (float) Math.PI;
	
	private final Tail tail;
	
	/**
	 * Set only by the Context constructor; it picks the body colour and makes move write the
	 * position back into the profile.
	 */
	private boolean self = false;
	private UserProfile profile = null;
	
	private String nick = "";
	private String title = "";
	private int frameCount = 0;
	private String gender = "u";
	private Bitmap avatar = null;
	private int loadAttempts = 0;
	private boolean active = false;
	/**
	 * Recomputed by each move call against the visible rectangle; draw does nothing while it is
	 * false.
	 */
	private boolean inView = false;
	
	private float swimSpeed = 3;
	
	private float speed = 0;
	
	/**
	 * A target of (0,0) means none, and move then skips the pull toward it.
	 */
	private float targetX = 0;
	private float targetY = 0;
	private float targetSpeed = 0;
	/**
	 * The concurrent queue's weakly consistent iterators let move remove aged bubbles and
	 * addBubble poll old ones without a ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<SpeechBubble> bubbles = new ConcurrentLinkedQueue<SpeechBubble>();
	private long timestamp = 0;
	
	private int distanceTravelled = 0;
	private int idleCount = 0;
	
	/**
	 * Volatile so that release on one thread stops a fetchAvatar loop running on another.
	 */
	private volatile boolean alive = true;
	
	public Tadpole(float x, float y, UserProfile profile) {
		this.tail = new Tail(this);
		this.profile = profile;
		this.posX = x;
		this.posY = y;
	}
	
	public Tadpole(Context context, float xRange, float yRange, UserProfile profile) {
		this.tail = new Tail(this);
		this.profile = profile;
		
		// Gives a random start in [-xRange, xRange) and [-yRange, yRange); for xRange 100 and
		// random 0.75, posX is 50.
		this.posX = (float) (2 * Math.random() * xRange - xRange);
		this.posY = (float) (2 * Math.random() * yRange - yRange);
		
		this.self = true;
		
		// A stored position of exactly (0,0) is treated as unset, so the random start is written
		// into the profile; otherwise the stored position wins.
		if (profile.getPositionX() == 0 && profile.getPositionY() == 0) {
			profile.setPositionX((int) posX);
			profile.setPositionY((int) posY);
		}  else {
			this.posX = profile.getPositionX();
			this.posY = profile.getPositionY();
		}
		
		if (profile.getNick() != null && profile.getNick().length() > 0)
			this.nick = profile.getNick();
		
		loadLocalAvatar(context);
	}
	
	private void loadLocalAvatar( Context context) {
		// Reads avatar.png from the app's private files directory, only when the profile allows
		// avatars; read or close failures are logged and leave avatar null.
		if (alive && profile.isShowAvatar()) {
			byte[] buffer = null;
			File file = new File(context.getFilesDir(), "avatar.png");
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					buffer = FileNetUtil.readBytes(fis);
				} catch (IOException e) {
					Log.w("Tadpole", e);
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							Log.w("Tadpole", e);
						}
				}
				if (buffer != null) 
					this.avatar = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
		}
	}
	
	private void drawTitle(Canvas canvas, Paint paint) {
		if (nick != null && nick.length() != 0) {
			// 20 / max(idleCount-990, 1) is integer division, so the text stays fully opaque until
			// idleCount passes 1010. For example, idleCount 1000 gives 20/10 = 2, clamped to 1, so
			// alpha is 255, while 1011 gives 20/21 = 0, raised to the 0.4 floor, so alpha is 102.
			int alpha = (int) (255 * Math.max(Math.min(20 / Math.max(idleCount - 990, 1), 1), 0.4));
			paint.setARGB(alpha, 226, 219, 226);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(12);	
			canvas.drawText(nick, posX, posY + 16, paint);
		}
	}
	
	private void drawBubbles(Canvas canvas, Paint paint) {
		// Copies the queue first so the count and indices stay fixed even if bubbles are added or
		// removed meanwhile.
		ArrayList<SpeechBubble> bubbleList = new ArrayList<SpeechBubble>(bubbles.size());
		bubbleList.addAll(bubbles);
		paint.setTextSize(12);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.LEFT);
		int bubbleCount = bubbleList.size();
		int posXInt = (int) (posX + 10);
		int posYInt = (int) (posY + 5);
		// Walks from newest to oldest, so the newest bubble gets slot 1 and the oldest gets slot
		// bubbleCount.
		for (int i = bubbleCount - 1; -1 < i; i--)
			bubbleList.get(i).draw(canvas, paint, posXInt, posYInt, bubbleCount - i);
	}

	
	/**
	 * Blocks the caller: up to five download attempts one second apart, returning on the first
	 * non-null response. loadAttempts is never reset, so once five attempts have failed, later
	 * calls do nothing. An interrupt during the sleep is only logged and the loop goes on.
	 */
	public void fetchAvatar() {
		
		if (alive && profile.isShowAvatar()) {
			
			while (alive && loadAttempts < 5 && avatar == null) {
			
				String reqUrl = "http://game.example/avatar/user/small/36/" + userId + "?t=" + System.currentTimeMillis();
				byte[] buffer = null;
		        try {
		        	Log.d("Tadpole", "Load avatar:" + reqUrl);
		        	buffer = FileNetUtil.downloadBytes(reqUrl);
		        } catch (Exception ex) {
		        	buffer = null;
		        	Log.w("Tadpole", ex);
				}
		        if (buffer != null) {
					this.avatar = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		        	return;
		        }
		        loadAttempts++;
		        try {
		        	Thread.sleep(1000);
		        } catch (InterruptedException ex) {
		        	Log.w("Tadpole", ex);
		        }
			}
		}
	}
	
	public void setPosX(float x) {
		posX = x;
	}

	public void steer(float xPos, float yPos) {
		this.frameCount++;
		
		double originalHeading = heading;
		// turn a fifth of the way towards the target, using the shortest direction
		double turn = Math.atan2(yPos - posY, xPos - posX) - heading;
		// Wraps the difference into [-π, π] so the turn takes the short way round. For example,
		// heading 2π with the target straight to the right gives atan2 0, so turn -2π wraps to 0
		// and the heading does not change.
		while (turn < -Math.PI)
			turn = turn + 2 * Math.PI;
		while (turn > Math.PI)
			turn = turn - 2 * Math.PI;
		heading = (float) (turn / 5 + heading);
		if (targetSpeed != speed) {
			// Closes a twentieth of the gap each call: with targetSpeed 4 and speed 0, speed
			// becomes 0.2, then 0.39.
			speed = speed + ((targetSpeed - speed) / 20);
		}
		if (speed < 0)
			speed = 0;
		// The whole sum is truncated to int, so gains under 1 are lost each call. At speed 0.5
		// with no turning, distanceTravelled stays 0 and idleCount is never reset. Once it exceeds
		// 1, every steer call clears idleCount.
		distanceTravelled = (int) (distanceTravelled + (Math.abs((originalHeading - heading) * 3) + speed));
		if (1 < distanceTravelled) 
			this.idleCount = 0; 
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}
	
	public void draw(Canvas canvas, final Paint paint) {
		if (inView) {
			if (this.avatar != null) {
				paint.setAlpha(255);
				// Draws the bitmap at half size, centred horizontally on posX, with its bottom
				// edge at posY-8, just above the head.
				int avatarLeft = (int) (posX - (this.avatar.getWidth() / 4));
				int avatarTop = (int) (posY - 8 - this.avatar.getHeight() / 2);
				
				final Rect avatarRect = new Rect(
						avatarLeft, avatarTop, 
						avatarLeft + (this.avatar.getWidth() / 2), 
						avatarTop + (this.avatar.getHeight() / 2));
				canvas.drawBitmap(avatar, null, avatarRect, paint);
			}
			
			// Same fade as the title, but on a 200 scale with a 0.2 floor, so a long-idle body
			// drops to alpha 40.
			int alpha = (int) (200 * Math.max(Math.min(20 / Math.max(idleCount - 990, 1), 1), 0.2));
			if (this.self) { 
				paint.setARGB(alpha, 196, 219, 111); 
			} else if ("f".equals(this.gender)) { 
				paint.setARGB(alpha, 243, 172, 239); 
			} else if ("m".equals(this.gender)) { 
				paint.setARGB(alpha, 146, 214, 252); 
			} else { 
				paint.setARGB(alpha, 226, 219, 226);  
			}
			
			paint.setShadowLayer(4, 0, 0, Color.argb(alpha, 226, 219, 226));
			
			final Path path = new Path();
			// head arc angles in degrees
			float startAngle = (float) (360 * ((heading + 8.482300164692441) / Math.PI / 2));
			float endAngle = (float) (360 * ((heading + 4.084070449666731) / Math.PI / 2));
			// Sweep size between the two arc angles; passing it as a negative sweep draws the head
			// arc counterclockwise.
			float antiClockwiseAngle = Math.abs(startAngle - endAngle);
			float arcStartX = (float) (posX + 4 * Math.cos(heading + 8.482300164692441));
			float arcStartY = (float) (posY + 4 * Math.sin(heading + 8.482300164692441));
			
			path.moveTo(arcStartX, arcStartY);
			
			final RectF rect = new RectF(posX - 4, posY - 4, posX + 4, posY + 4);
			path.addArc(rect, startAngle, - antiClockwiseAngle);
			
			// The tail outline is appended between the arc's end and the line back to the arc
			// start, so head and tail fill as one closed shape.
			tail.drawTail(path);
			
			path.lineTo(arcStartX, arcStartY);
			path.close();			
			canvas.drawPath(path, paint);
			
			paint.clearShadowLayer();
			
			drawTitle(canvas, paint);
			
			drawBubbles(canvas, paint);
		}
	}
	
	public void move(final Rect rect) {
    	idleCount++;
        // Moves speed units along the heading; at speed 3 with heading 0, posX grows by 3 per
        // call.
        posX = (float) (posX + Math.cos(heading) * speed);
        posY = (float) (posY + Math.sin(heading) * speed);
        
        if (0 != targetX || 0 != targetY) {
        	// Then pulls a twentieth of the remaining distance toward the target, which lets set
        	// target positions override drifting.
        	posX = posX + (targetX - posX) / 20;
        	posY = posY + (targetY - posY) / 20;
        }
        
        if (self) {
    		profile.setPositionX((int) posX);
    		profile.setPositionY((int) posY);
        }

    	this.inView = isInside(rect);
    	if (inView) {
    		for (Iterator<SpeechBubble> it = bubbles.iterator(); it.hasNext();) {
    			final SpeechBubble bubble = it.next();
    			bubble.tick();
    			// Removed only when getAge() reports exactly 300. Off-screen tadpoles skip this
    			// block, so neither their bubbles nor their tail advance.
    			if (bubble.getAge() == 300)
    				it.remove();
    		}
    		tail.update();
    	}
	}

	public void addBubble(final SpeechBubble bubble) {
		// Drops the oldest bubbles until at most four remain, so at most five are kept after the
		// add.
		while (5 <= bubbles.size())
			bubbles.poll();
		bubbles.add(bubble);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPosY(float y) {
		posY = y;
	}

	public void setDistanceTravelled(int distanceTravelled) {
		this.distanceTravelled = distanceTravelled;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public boolean isIdle() {
		// True after more than 9900 move calls since the last reset by steer or setIdleCount.
		return 9900 < idleCount;
	}
	
	public boolean isInside(final Rect rect) {
		return posX > rect.left && posY > rect.top && posX < rect.right && posY < rect.bottom;
	}

	public void release() {
		// Clearing alive first stops fetchAvatar and loadLocalAvatar from starting another load;
		// the bitmap is recycled only once.
		alive = false;
		if (avatar != null && !avatar.isRecycled())
			avatar.recycle();
	}

	public void setSwimSpeed(float f) {
		this.swimSpeed = f;
	}

	public void setIdleCount(int idleCount) {
		this.idleCount = idleCount;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public float getPosX() {
		return posX;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public float getPosY() {
		return posY;
	}

	
	public void setHeading(float heading) {
		this.heading = heading;
	}

	
	public String getUserId() {
		return userId;
	}


	public void setTargetX(float targetX) {
		this.targetX = targetX;
	}

	
	public String getNick() {
		return nick;
	}


	public void setTargetY(float targetY) {
		this.targetY = targetY;
	}


	public String getTitle() {
		return title;
	}


	public void setTargetSpeed(float targetSpeed) {
		this.targetSpeed = targetSpeed;
	}


	public int getFrameCount() {
		return frameCount;
	}


	public float getSwimSpeed() {
		return swimSpeed;
	}


	public double getSpeed() {
		return speed;
	}


	public float getHeading() {
		return heading;
	}


	public float getDistanceTravelled() {
		return distanceTravelled;
	}
}
