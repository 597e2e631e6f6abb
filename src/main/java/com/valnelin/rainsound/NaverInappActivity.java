/*
 * Runs one in-app payment session and finishes with a result code for the caller. onCreate
 * initialises the NIAPActivity with APP_CODE and IAP_KEY_TEST and reads the nap_type extra; 500 ms
 * later, through a ReferenceHandlerForHttpThread, handleMessageHttp either requests payment of
 * PRODUCT_CODE or asks for that product's licenses. The library answers through the on… callbacks,
 * which check the result against base64PublicKey with AppstoreSecurity.verify before setting a
 * success code. Errors return NAIAP_ERROR with code and message extras, and the payment sequence
 * is kept in the "rainsound" preferences under paymentSeq.
 */
package com.valnelin.rainsound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;
import com.valnelin.rainsound.util.CommonUtil;
import com.valnelin.rainsound.util.HandlerMessageForHttpThread;
import com.valnelin.rainsound.util.ReferenceHandlerForHttpThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaverInappActivity extends NIAPActivity implements HandlerMessageForHttpThread{

	private final String APP_CODE	 			= "YOUR_NAVER_APP_CODE";
	private final String IAP_KEY_TEST 			= "YOUR_NAVER_IAP_KEY";

    private final String PRODUCT_CODE = "1000010550";

	/**
	 * Result codes passed to setResult: 100 for a verified payment, 101 for a verified receipt or
	 * approved license, 102 for an error with extras, and 103 for a failed license check.
	 */
	public static final int NAIAP_SUCCESS 		= 100;
	public static final int NAIAP_ERROR 		= 102;
	public static final int NAIAP_PRODUCT_SUCCESS 		= 101;
	public static final int NAIAP_PRODUCT_ERROR 		= 103;
	public static final String NAP_TYPE			= "nap_type";
	
	/**
	 * Values of the nap_type extra; they also serve as the handler message what that
	 * handleMessageHttp dispatches on.
	 */
	public static final int NAVER_PURCHASE 		= 0;
	public static final int NAVER_PRODUCT 		= 1;
	
	public static final String SIGNATURE 		= "signature";
	public static final String PAYMENTSEQ 		= "paymentSeq";
	
	public static final String ERRORCODE 		= "errorcode";
	/**
	 * The extra key is spelled "errormassage", so readers must use this constant rather than
	 * typing the key.
	 */
	public static final String ERRORMESSAGE 	= "errormassage";
	
	public static final String LICENSESTATUSTYPE 	= "licenseStatusType";
		
    private final String base64PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCFP/2eYgxctezuKPhITJa7qYjtbBW4Gw7d7vdc0wfBLMYyGiJovHZoCcVrMKAPcbJ/DPT3pZfuGhcO+nK/UgvmG1hc82u/061UMjFxlXCAfpfOrAMAjLfJW9V3T/YFU3T574OJW9Y+hiubXM+wOKclw95mnEXKUCpY4PLUmuwT4wIDAQAB";
    
    private ReferenceHandlerForHttpThread mHandlerWeak;
        
    private SharedPreferences mPreferences;
    
    private int napType;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	initialize(APP_CODE, IAP_KEY_TEST);
    	
    	mHandlerWeak = new ReferenceHandlerForHttpThread(this);
    	 mPreferences = getSharedPreferences("rainsound", 0);
		// Any nap_type other than NAVER_PRODUCT, including the getInt default of 0 when the key is
		// absent, leads to a purchase request.
		napType = getIntent().getExtras().getInt(NAP_TYPE);
		
		// The request is posted with a 500 ms delay instead of being made here, so it runs after
		// onCreate has returned.
		if(napType == NAVER_PRODUCT)
			mHandlerWeak.sendEmptyMessageDelayed(1, 500);
		else
			mHandlerWeak.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 에러 발생시 결과값을 반환받기 위해 호출
     */
    @Override
    public void onError(NIAPResult result) {
        // With a null result, both error extras are empty strings. If the JSON cannot be read, the
        // message becomes error_certify while any code already read is kept.
        String resultCode = "";
        String resultMsg = "";

        if (result != null) {
        	try {
    			JSONObject resultJson;
    			resultJson = new JSONObject(result.getResult());
    			resultCode = resultJson.getString("code");
    			resultMsg = resultJson.getString("message");
    			
    			Log.e("", "errorCode : " + resultCode);
    			Log.e("", "errorMessage :" + resultMsg);
    			
    		} catch (Exception e) {
    			resultMsg = getString(R.string.error_certify);
    		}
        }
    
        Intent data = new Intent();
		data.putExtra(ERRORCODE, resultCode);
		data.putExtra(ERRORMESSAGE, resultMsg);
		setResult(NAIAP_ERROR, data);
		finish();
    }

    /**
     * 결제 중지시 결과값을 반환받기 위해 호출
     */
    @Override
    public void onPaymentCanceled(NIAPResult result) {
    	// No result is set here, so the caller sees the default RESULT_CANCELED unless a code was
    	// set earlier.
    	finish();
    }

    /**
     * <pre>
     * 결제 성공시 결과값을 반환받기 위해 호출
     * 
     * 결제가 진행되면서 전달되는 정보값들은 
     * {@link AppstoreSecurity} 의 verify메소드를 활용하여 
     * 확인합니다.
     * </pre>
     */
    @Override
    public void onPaymentCompleted(NIAPResult result) {
    	try {
            // The signature comes from the extra value's JSON, and the text checked is the raw
            // result string; only a verified payment sets NAIAP_SUCCESS and closes the screen.
            String signature =  new JSONObject(result.getExtraValue()).getString(SIGNATURE);
			boolean isSuccess = AppstoreSecurity.verify(base64PublicKey, result.getResult(), signature);
			
			  if (isSuccess) {
					setResult(NAIAP_SUCCESS);
					finish();
		        }
	      } catch (JSONException e) {
	            Log.e("security", "인증 정보를 파싱하는 도중 오류 발생", e);
	      }
    }

    /**
     * 결제 요청시 결제 키값을 반환받는다.
     */
    @Override
    public void onReceivedPaymentSeq(NIAPResult result) {
    	try {
    		// Saves the sequence from the result JSON in preferences, so it outlives this
    		// activity.
    		String paymentSeq = new JSONObject(result.getResult()).getString(PAYMENTSEQ);
			CommonUtil.setSharedPreferences(mPreferences, PAYMENTSEQ , paymentSeq);
			   		    		    
			Log.e("", "결제 키 : " + paymentSeq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * 상품 정보 요청시 상품정보를 바환 받는다.
     */
    @Override
    public void onReceivedProductInfos(NIAPResult result) {
        Log.e("", result.getResult());
    }

    /**
     * 결제 정보 요청시 리턴받는다.
     */
    @Override
    public void onReceivedReceipt(NIAPResult result) {
        try {
			Log.e("", "onReceivedReceipt : " + result.getResult());
			
			String 	signature =  new JSONObject(result.getExtraValue()).getString(SIGNATURE);
			
			// Verified the same way as a completed payment; a verified receipt returns
			// NAIAP_PRODUCT_SUCCESS and closes the screen.
			boolean isSuccess = AppstoreSecurity.verify(base64PublicKey, result.getResult(), signature);
			
			 if (isSuccess) {
					setResult(NAIAP_PRODUCT_SUCCESS);
					finish();
	        } 
		} catch (JSONException e) {
		}
      }

    /**
     * 구독 상품 정보 요청시 구독 정보를 리턴받는다.
     */
    @Override
    public void onReceivedLicenses(NIAPResult result) {
        Log.e("", "onReceivedLicenses : "+result.getResult());
        try {
			String signature = new JSONObject(result.getExtraValue()).getString(SIGNATURE);
			// An unverified license list returns NAIAP_PRODUCT_ERROR at once.
			if (!AppstoreSecurity.verify(base64PublicKey, result.getResult(), signature)) {
				setResult(NAIAP_PRODUCT_ERROR);
				finish();
				return;
			}
			
			JSONObject js = new JSONObject(result.getResult());
			JSONArray arr = js.getJSONArray("licenses");

			// Only the first license decides: {"licenses":[{"licenseStatusType":"APPROVED"}]}
			// gives NAIAP_PRODUCT_SUCCESS, and any other status gives NAIAP_PRODUCT_ERROR. An
			// empty array throws JSONException, which finishes without setting a result.
			JSONObject js2 = arr.getJSONObject(0);
			if(js2.getString(LICENSESTATUSTYPE).equals("APPROVED")){
				setResult(NAIAP_PRODUCT_SUCCESS);
			}
			else{
				setResult(NAIAP_PRODUCT_ERROR);
			}
						
			finish();
			
		} catch (JSONException e) {
			finish();
			e.printStackTrace();
		}
        
        
    }

    /**
     * 결과값을 확인해 볼수 있다.
     * 
     * @param theReqName
     * @param theResult
     */
    
    private void printResult(String theReqName, NIAPResult theResult) {
        // Joins the request name, type, detail and extra value into four lines for both the log
        // and a short toast; a null result shows nothing.
        if (theResult != null) {
            String reqName = "[ " + theReqName + " ]";
            String reqType = "Request Type : " + theResult.getRequestType().getDesc();
            String result = "Result Detail : " + theResult.getResult();
            String extraValue = "Extra Value : " + theResult.getExtraValue();

            Log.e("", reqName + "\n" + reqType + "\n" + result + "\n" + extraValue);
            Toast.makeText(this, reqName + "\n" + reqType + "\n" + result + "\n" + extraValue, Toast.LENGTH_SHORT)
                    .show();
        }
    }

	@Override
	public void handleMessageHttp(Message msg) {
		// what 0 calls requestPayment for PRODUCT_CODE with 1900 and "extra" as its arguments;
		// what 1 asks for the licenses of a list holding only PRODUCT_CODE; other values are
		// ignored.
		if (msg.what == 0) {
            requestPayment(PRODUCT_CODE, 1900, "extra");
        } 
		else if (msg.what == 1) {
            ArrayList<String> productcodes = new ArrayList<String>();
            productcodes.add(PRODUCT_CODE);
            requestProductLicenses(productcodes);
        }
		
		
	}
	
}
