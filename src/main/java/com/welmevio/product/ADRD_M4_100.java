/*
 * Variant on ADRD_M4_100Support that adds nothing beyond the base initialisation.
 */
package com.welmevio.product;

public class ADRD_M4_100 extends ADRD_M4_100Support {

   @Override
   public void onInit(){
      super.onInit();   
      getConfigurationHelper();
   }
   
}
