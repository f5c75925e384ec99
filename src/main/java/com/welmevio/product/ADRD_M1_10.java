/*
 * Variant on ADRD_10Support whose GPIO type is always null.
 */
package com.welmevio.product;

public class ADRD_M1_10 extends ADRD_10Support {

   @Override
   public void onInit(){
      super.onInit();   
      getConfigurationHelper();
   }
   
   @Override
   protected String getGPIOType(){
      return null;
   }
   
}
