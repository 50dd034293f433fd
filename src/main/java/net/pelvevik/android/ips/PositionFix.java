/*
 * Plain mutable holder for one position fix with coordinates, heading, accuracy and timestamp; it
 * starts not valid with every number at zero, and only setValid changes validity.
 */
package net.pelvevik.android.ips;

final class PositionFix {
	private double positionX;
	private double positionY;
	private double heading;
	private double accuracy;
	private long timestamp;
	private boolean valid = false;

	public void setPositionY(double positionY) {
		this.positionY = positionY;
	}

	public double getHeading() {
		return heading;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public double getPositionX() {
		return positionX;
	}

	public boolean isValid() {
		return valid;
	}

	public double getPositionY() {
		return positionY;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public void setPositionX(double positionX) {
		this.positionX = positionX;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
