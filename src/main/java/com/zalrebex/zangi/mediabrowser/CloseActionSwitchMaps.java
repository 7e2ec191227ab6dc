package com.zalrebex.zangi.mediabrowser;

// Case indexes for the switches over ImageZoomAnimator.TransitionMode.
public final class CloseActionSwitchMaps {
   /**
    * Each array has one slot per TransitionMode constant, indexed by ordinal. Constants not listed
    * keep 0, which matches no case, so they fall to the switch default.
    */
   public static final int[] OPEN_MAPPING = new int[ImageZoomAnimator.TransitionMode.values().length];
   public static final int[] ALL_ACTIONS_MAPPING;
   public static final int[] OPEN_RETURN_MAPPING;

   static {
      // Case numbers start at 1 because 0 marks an unmapped constant.
      OPEN_MAPPING[ImageZoomAnimator.TransitionMode.OPEN.ordinal()] = 1;
      ALL_ACTIONS_MAPPING = new int[ImageZoomAnimator.TransitionMode.values().length];
      ALL_ACTIONS_MAPPING[ImageZoomAnimator.TransitionMode.OPEN.ordinal()] = 1;
      ALL_ACTIONS_MAPPING[ImageZoomAnimator.TransitionMode.CLOSE.ordinal()] = 2;
      ALL_ACTIONS_MAPPING[ImageZoomAnimator.TransitionMode.CLOSE_DOWN.ordinal()] = 3;
      ALL_ACTIONS_MAPPING[ImageZoomAnimator.TransitionMode.CLOSE_DOWN_AFTER_MOVE.ordinal()] = 4;
      ALL_ACTIONS_MAPPING[ImageZoomAnimator.TransitionMode.RETURN.ordinal()] = 5;
      OPEN_RETURN_MAPPING = new int[ImageZoomAnimator.TransitionMode.values().length];
      OPEN_RETURN_MAPPING[ImageZoomAnimator.TransitionMode.OPEN.ordinal()] = 1;
      OPEN_RETURN_MAPPING[ImageZoomAnimator.TransitionMode.RETURN.ordinal()] = 2;
   }
}
