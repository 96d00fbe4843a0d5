/*
 * Holds one sprite's frame tables, images and position, draws the current animation frame and
 * advances its timing each tick. setData must run before update or getFrameRect, since both index
 * frameTimings by animGroup and animFrame. When visible, update draws every part of the current
 * frame entry. In game state 3 it then counts ticks toward the frame's duration, wrapping to frame
 * 0 and setting finished. getFrameRect turns the current frame's corner rectangle into a
 * positioned rect with width and height, which drawShadow uses.
 */
package src;

import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	
	GameCanvas canvas;
	Image[] images;
	byte layerId;	
	byte mode;
	byte frameCount;
	boolean visible;
    byte cycleFlag;
    byte animGroup;
    byte animFrame;
    byte animTick;
    byte facing;
    short posX;
    short posZ;
    short posY;
    short regionX;
    short regionY;
    short regionW;
    short regionH;
    short anchorX;
    short anchorY;
    byte kind;
    byte subKind;
    byte state;
    byte pauseTicks;
    short[][] bounds;
    short[][] sourceRects;
    short[][] targetRects;
    short[][][] frameEntries;
    byte[][][] layerDataA;
    byte[][][] layerDataB;
    byte[][][] frameTimings;
    boolean finished;
    byte unitA;
    byte unitB;
    byte unitC;
    byte unitD;
    byte unitE;
    byte unitF;
    byte unitG;
    byte unitH;
    byte unitI;
    short speed;
    byte unitJ;
    byte unitK;
    short delay;
    boolean paused;
    byte unitL;
    Actor leftSprite;
    Actor rightSprite;
    byte unitM;
    
	public AnimatedSprite(GameCanvas canvas){
		this.canvas = canvas;
	}
	
	public final void setData(byte layerId, byte mode, int frameCount, Image[] images,
            short[][] bounds, short[][] sourceRects,
            short[][] targetRects, short[][][] frameEntries,
            byte[][][] frameTimings, byte[][][] layerDataA,
            byte[][][] layerDataB){
		
		this.layerId         = layerId;
		this.mode         = mode;
		this.frameCount         = (byte) frameCount;
		this.images     = images;
		this.bounds     = bounds;	
		this.sourceRects     = sourceRects;	
		this.targetRects     = targetRects;
		this.frameEntries     = frameEntries;
		this.frameTimings     = frameTimings;
		this.layerDataA     = layerDataA;
		this.layerDataB     = layerDataB;
	}
	
	public final void update(){
		if(visible){
			// Each frameTimings row holds the frame entry index at slot 0 and the frame's duration
			// in ticks at slot 1.
			byte entry = frameTimings[animGroup][animFrame][0];
            int imgId;
			
			for(int i = 0;i < frameEntries[entry].length;i++){
				imgId = frameEntries[entry][i][0];
					// Each part row gives the image index at slot 0, then slots 2 and 3 before the
					// fixed 20 and slot 1 after it. The y position is raised by posZ.
					canvas.drawSnapshot(this.images[imgId], 
						frameEntries[entry][i][2], frameEntries[entry][i][3],
						20, 
						frameEntries[entry][i][1], 
						this.posX, this.posY - posZ,
						this.facing);
			}
		}
		
		// Ticking also needs the battle scene to be non-blocking, its turn mode to equal this
		// sprite's mode, or the sprite to be on layer 4.
		if((!canvas.battleScene.blocking || canvas.battleScene.turnMode == this.mode || layerId == 4) && canvas.gameState == 3){
			// The tick is pre-incremented and compared for equality, so a duration of 3 moves to
			// the next frame on the third call.
			if(++this.animTick == frameTimings[animGroup][animFrame][1]){
				animTick = 0;
				unitM = 0;
				// finished is set on wrap-around and is not cleared anywhere in this class.
				if(++this.animFrame == frameTimings[animGroup].length){
					animFrame = 0;
					finished = true;
				}
			}
		}
	}

	// Draws a black ellipse just above the sprite's y position, as wide as the current target rect.
	public final void drawShadow(){
        final short[] rect = this.getFrameRect((byte)1);
        canvas.graphics.setColor(0);
        // The ellipse top uses posY without subtracting posZ, unlike the frame rect. Its height is
        // fixed at 10.
        canvas.graphics.fillArc(rect[0] + canvas.offsetX, this.posY - 4 + canvas.offsetY, rect[2], 10, 0, 360);
	}
	
	public final void setPosition(int x, int z, int y){
		posX = (short) x;
		posZ = (short) z;
		posY = (short) y;
	}
	
	public final void setFacing(byte facing){
		// A zero is ignored, so facing cannot be set back to 0 through this method.
		if (facing != 0){
			this.facing = facing;			
		}
	}

	/**
	 * Values other than 0 and 1 are stored in state but leave visible unchanged.
	 */
	public final void setVisible(int state){
		this.state = (byte) state;
		switch(this.state){
			case 0:
				this.visible = false;
			break;
			case 1:
				this.visible = true;
			break;
			default:
			break;
		}
	}

	public final void setRegion(int x, int y, int w, int h, int x2, int y2) {
        this.regionX = (short) x;
        this.regionY = (short) y;
        this.regionW = (short) w;
        this.regionH = (short) h;
        this.anchorX = (short) x2;
        this.anchorY = (short) y2;
    }

	public final void setKind(byte kind, byte subKind) {
		this.kind = kind;
		this.subKind = subKind;
	}

	/**
	 * A table of 0 selects sourceRects and 1 selects targetRects. Any other value leaves array
	 * null, and the exception is caught, so the method returns null.
	 */
	public final short[] getFrameRect(final byte table) {
        try {
            short[][] array = null;
            switch (table) {
                case 0:
                    array = this.sourceRects;
                    break;
                case 1:
                    array = this.targetRects;
                    break;
            }
            final short[] corners = array[this.frameTimings[this.animGroup][this.animFrame][0]];
            final short[] rect = new short[] { corners[0], corners[1], corners[2], corners[3], this.posY };
            // Corners become sizes. For example, corners 2, 4, 10, 20 give width 8 and height 16.
            rect[2] -= rect[0];
            rect[3] -= rect[1];
            // A facing of -1 mirrors the rect around the sprite's x. In the example, x becomes
            // -2 - 8 = -10 before posX is added.
            if (this.facing == -1) {
                rect[0] = (short)(-rect[0] - rect[2]);
            }
            rect[0] += this.posX;
            // y is shifted up by posZ, matching where update draws the frame.
            rect[1] += this.posY - this.posZ;
            return rect;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Each call returns a new five-byte array.
	 */
	public final byte[] getState() {
        return new byte[] { this.layerId, this.frameCount, this.unitA, this.unitB, this.unitG };
    }
}
