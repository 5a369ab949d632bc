/*
 * AdapterManager sorts its per-type lists with this; equal weights compare as 0.
 */
package com.obtabex.networks;

import java.util.Comparator;

// Orders adapters by descending weight
final class WeightComparator implements Comparator<AdapterInfo>
{
  WeightComparator(AdapterManager manager)
  {
  }

  @Override
  public final int compare(AdapterInfo first, AdapterInfo second)
  {
    return Integer.compare(second.weight, first.weight);
  }
}
