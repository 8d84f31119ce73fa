/*
 * Stores distinct short ratings and gives each a 1-based position. Example: with [5, 9],
 * indexOfOrAdd(9) returns 2, while indexOfOrAdd(7) appends 7 and returns 3.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Rating
  implements Serializable, Cloneable
{
  private static final long serialVersionUID = 7172518793802305364L;
  private ArrayList<Short> ratingList;

  public Rating()
  {
    this.ratingList = new ArrayList();
  }

  public int indexOfOrAdd(short value) {
    int index = this.ratingList.indexOf(Short.valueOf(value));
    if (index != -1)
      return index + 1;
    this.ratingList.add(Short.valueOf(value));
    return this.ratingList.size();
  }

  public void clearRatings() {
    this.ratingList.clear();
  }

  /**
   * The copied list holds the same immutable Short values, so the two ratings can change
   * independently.
   */
  public Rating clone()
  {
    Rating rating = null;
    try {
      rating = (Rating)super.clone();
      rating.ratingList = ((ArrayList)this.ratingList.clone());
      return rating;
    } catch (CloneNotSupportedException e) {
    }
    return null;
  }

  /**
   * Returns -1 when absent; valid positions start at 1.
   */
  public int indexOfRating(short value) {
    int index = this.ratingList.indexOf(Short.valueOf(value));
    if (index != -1)
      return index + 1;
    return -1;
  }

  public ArrayList<Short> getRatingList() {
    return this.ratingList;
  }

  /**
   * Removing a value shifts later positions down by one, so any position returned earlier may then
   * point at another rating.
   */
  public boolean removeRating(short value) {
    int index = this.ratingList.indexOf(Short.valueOf(value));
    if (index != -1) {
      this.ratingList.remove(index);
      return true;
    }
    return false;
  }

  public int getRatingCount() {
    return this.ratingList.size();
  }
}
