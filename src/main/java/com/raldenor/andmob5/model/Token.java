/*
 * Models one OTP token. The constructor decodes an 18-digit registration seed: it checks two check
 * digits, unpacks a bit-packed config into type, digits, sleep, timer and sync size, and derives
 * both keys from ten seed characters. Setters cross-fill values: a serial supplies a default name
 * and id, service URL and dps_url fill each other, and dps_url fills the company update URL.
 * supplement merges a newer token into this one. encrypt and decrypt rewrite fields in place under
 * a PIN key, recording the outcome in tokenEncryption. Whether fields are still plain is judged by
 * their Base64 form.
 */
package com.raldenor.andmob5.model;

import com.raldenor.andmob5.algorithm.Encryptor;
import com.raldenor.andmob5.algorithm.OTPAlgorithm;
import com.raldenor.andmob5.algorithm.OneTimePasswordAlgorithm;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.CryptoYang;
import com.raldenor.andmob5.util.UtilsYang;

import org.bouncycastle.util.encoders.Base64;

public class Token{
	/**
	 * Numeric fields default to -1 (NUM_DEFAULT) until set. supplement copies them
	 * unconditionally, so a -1 in the source token overwrites a real value.
	 */
	private long _id = -1; 
	private String name; 
	private String id; 
	private String serialN;
	private int type = -1;
	private String description;
	private String username;
	private int status = -1;
	private int digits = -1;
	private boolean checksum;
	private boolean twoWay;
	private boolean lockToDevice;
	private int syncSize = -1;
	private long counter = -1;
	private int timer = -1;
	private int sleep = -1;
	private long expDate = -1;
	private int clientKeyLength = -1;
	private int serverKeyLength = -1; 
	private String serviceUrl;
	private byte[] serverKey;
	private byte[] clientKey;							
	private String orcaSuite;
	private String seed;
	private int version = -1;
	private int lastGenerateDateTime=-1;
	private long companyId=-1;
	private int obtain_method =-1;
	private int status_in_app = -1;
	private String dps_url;
	private String ac;

	private Company company;

    /**
     * Values for status_in_app; isRegistered compares against REGISTERED.
     */
    public static final int DELETING = 3;
    public static final int UNREGISTERING = 1;
    public static final int UNREGISTERED = 2;
	public static final int REGISTERED = 0;
	public static final int NUM_DEFAULT = -1;

	/**
	 * States of tokenEncryption, changed only by encrypt and decrypt. A FAILED state does not
	 * block anything, so a later call tries again.
	 */
	private static final int ENCRYPTED = 100;
    private static final int DECRYPTED = 101;
    private static final int UNENCRYPTED = 102;
    private static final int FAILED_ENCRYPTED = 103;
    private static final int FAILED_DECRYPTED = 104;
	/**
	 * Starts UNENCRYPTED even for a token loaded with ciphertext fields, which is why the guards
	 * also inspect the fields themselves.
	 */
	private int tokenEncryption =UNENCRYPTED;
    
	public int getTokenEncryption() {
		return tokenEncryption;
	}

	public Token(){}
	
	/**
	 * Seed layout, 18 digits: index 0 is the version (0 or 1), index 1 a check digit of the serial
	 * number, 2-6 the config, 7-16 key material, and 17 a check digit of digits 0-16. A null seed
	 * throws NullPointerException, and non-digit text throws NumberFormatException from parseInt.
	 */
	public Token(TokenRegistration tokenRegistration) {
		String strSeed = tokenRegistration.getSeed();
		if (strSeed.length() != 18)
			throw new IllegalArgumentException("S_ERR_SEED_LENGTH");
		int seed_version = Integer.parseInt(strSeed.substring(0, 1));
		if (seed_version != 0 && seed_version != 1)
			throw new IllegalArgumentException("S_ERR_SEED_VERSION");
								
		// The serial number must fit in an int for parseInt. Its length is passed to calcChecksum
		// together with its value.
		int tempInt = OneTimePasswordAlgorithm.calcChecksum(
				Integer.parseInt(tokenRegistration.getSerialN()),
				tokenRegistration.getSerialN().length());
		if (Integer.parseInt(strSeed.substring(1, 2)) != tempInt)
			throw new IllegalArgumentException("Incorrect Token Serial Number\n(S_ERR_SEED_SN_CHECKSUM)");
		tempInt = OneTimePasswordAlgorithm.calcChecksum(
				Long.parseLong(strSeed.substring(0, 17)), 17);
		if (Integer.parseInt(strSeed.substring(17, 18)) != tempInt)
			throw new IllegalArgumentException("Incorrect Seed Data\n(S_ERR_SEED_CHECKSUM)");	
		
		// The config is the five digits read as a decimal number, then split into bits. Example:
		// "00292" is 292 = 256+32+4. That gives bits 0-1 = 0, checksum on, two-way and lock off,
		// digits (32>>5)+5 = 6, sleep field 1 giving 10, timer field 0 giving 60, and sync field 0
		// giving 2.
		int config = Integer.parseInt(strSeed.substring(2, 7));
		
		byte[] keyBytes = strSeed.substring(7, 17).getBytes(); 	
		
		int algOption = (config & 0x3);
		
		// Only version 1 remaps the two-bit option to Constants types (0 to HOTP, 1 to TOTP).
		// Options 2 and 3, and every version 0 option, are stored as the raw number.
		if (seed_version == 1) {
			if (algOption == 0)
				algOption = Constants.OTPTYPE_HOTP;
			else if (algOption == 1)
				algOption = Constants.OTPTYPE_TOTP;
		}
		
		setVersion(seed_version);
		setType(algOption); 
    	setChecksum(( (config & (1 << 2)) != 0 ));
		setTwoWay(( (config & (1 << 3)) != 0 ));
		setLockToDevice(((config & (1 << 4)) != 0 ));
		setDigits((((config & (0x7 << 5)) >> 5) + 5));
		// Sleep fields 0, 1 and 2 give 5, 10 and 15. Field 3 is remapped to 5, so it gives 30.
		int sleep_t = ((config & (0x3 << 8)) >> 8);
		if (sleep_t == 3)
			sleep_t = 5; 
		setSleep(5 * (sleep_t + 1));
		// Timer is 60, 120, 180 or 240, and sync size is 2 to 5, from their two-bit fields.
		setTimer(60 * (((config & (0x3 << 10)) >> 10) + 1));
		setSyncSize(2 + ((config & (0x3 << 12)) >> 12));
		setCounter(1);
		// An empty string leaves dps_url untouched, because setServiceUrl derives it only from a
		// non-empty URL.
		setServiceUrl(""); //Operator
		setExpDate(Constants.MAX_DATE); //Expiry	
		// setSerialN runs before setName, so name briefly defaults to the serial and is then
		// overwritten by the registration name, even a null one. id keeps "ID:" plus the serial.
		setSerialN(tokenRegistration.getSerialN());
		setSeed(strSeed);
		setName(tokenRegistration.getName());
		
		
		setUsername("");
		//key
		setClientKey(Encryptor.doSHA1(keyBytes)); 
		setServerKey(Encryptor.doMD5_20L(keyBytes)); 
		String ocraSuite = tokenRegistration.getOrcaSuite();
		// Without a suite from registration, HOTP and TOTP get a default suite; any other type
		// keeps orcaSuite null.
		if (ocraSuite == null ||  ocraSuite.length() == 0){
			if (getType() == Constants.OTPTYPE_HOTP)
				setOrcaSuite("OCRA-1:HOTP-SHA1-6:C-QN08");
			else if (getType() == Constants.OTPTYPE_TOTP)
				setOrcaSuite("OCRA-1:HOTP-SHA1-6:QN08-T1M");
		}
		else
			setOrcaSuite(ocraSuite);
		setObtain_method(tokenRegistration.getObtain_method());
	}

	/**
	 * Advances counter by one; a token built from a seed starts at 1.
	 */
	public void Use()
	{
		this.counter = this.counter + 1;
	}
	
	/**
	 * Passes this token and the current wall-clock time in milliseconds to OTPAlgorithm.
	 */
	public String getClientOTP() {
		return OTPAlgorithm.generateClientOTP(this, System.currentTimeMillis());
	}

	public String getServerOTP() {
		return OTPAlgorithm.generateServerOTP(this, System.currentTimeMillis());
	}

	/**
	 * CB and CT count as event based here and TB as time based. CR, and any unknown type, is
	 * neither.
	 */
	public boolean isHOTP() {
		if (type == Constants.OTPTYPE_HOTP || type == Constants.OTPTYPE_CB || type == Constants.OTPTYPE_CT)
			return true;
		return false;
	}
	
	public boolean isTOTP() {
		if (type == Constants.OTPTYPE_TOTP || type == Constants.OTPTYPE_TB)
			return true;
		return false;
	}
	
	public String getAlgo() {
		if (getType() == Constants.OTPTYPE_HOTP)
			return "HOTP (Event Based)";
		else if (getType() == Constants.OTPTYPE_TOTP)
			return "TOTP (Time Based)";
		else if (getType() == Constants.OTPTYPE_TB)
			return "TB (Time Based)";
		else if (getType() == Constants.OTPTYPE_CB)
			return "CB (Count Based)";
		else if (getType() == Constants.OTPTYPE_CT)
			return "CT (Count & Time Based)";
		else if (getType() == Constants.OTPTYPE_CR)
			return "CR (Challenge & Response)";
		return "Unknown";
	}
	
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return  id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSerialN() {
		return serialN;
	}
	public void setSerialN(String serialN) {
		this.serialN = serialN;
		// name and id are filled from the serial only when exists() reports them absent, so values
		// set earlier survive.
		if (!exists(this.name))
			this.name = serialN;
		if (!exists(this.id))
			this.id = "ID:"+serialN;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getDigits() {
		return digits;
	}
	public void setDigits(int digits) {
		this.digits = digits;
	}
	public boolean isChecksum() {
		return checksum;
	}
	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}
	public boolean isTwoWay() {
		return twoWay;
	}
	public void setTwoWay(boolean twoWay) {
		this.twoWay = twoWay;
	}
	public boolean isLockToDevice() {
		return lockToDevice;
	}
	public void setLockToDevice(boolean lockToDevice) {
		this.lockToDevice = lockToDevice;
	}
	public int getSyncSize() {
		return syncSize;
	}
	public void setSyncSize(int syncSize) {
		this.syncSize = syncSize;
	}
	public long getCounter() {
		return counter;
	}
	public void setCounter(long counter) {
		this.counter = counter;
	}
	public int getTimer() {
		return timer;
	}
	public void setTimer(int timer) {
		this.timer = timer;
	}
	public int getSleep() {
		return sleep;
	}
	public void setSleep(int sleep) {
		this.sleep = sleep;
	}
	public long getExpDate() {
		return expDate;
	}
	public void setExpDate(long expDate) {
		this.expDate = expDate;
	}
	public int getClientKeyLength() {
		return clientKeyLength;
	}
	public void setClientKeyLength(int clientKeyLength) {
		this.clientKeyLength = clientKeyLength;
	} 
	public int getServerKeyLength() {
		return serverKeyLength;
	}
	public void setServerKeyLength(int serverKeyLength) {
		this.serverKeyLength = serverKeyLength;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;

		//well, if source token has no dps_url, parser from serviceUrl.
		if (null!=serviceUrl&&!serviceUrl.equals("")&& (null==dps_url||dps_url.equals(""))) {
			setDps_url(parserUrl2DPSUrl(serviceUrl));
		}
	} 
	public byte[]  getServerKey() {
		return serverKey;
	}
	public void setServerKey(byte[] serverKey) {
		this.serverKey = serverKey;
	}
	public byte[] getClientKey() {
		return clientKey;
	}
	public void setClientKey(byte[] clientKey) {
		this.clientKey = clientKey;
	}
	public String getOrcaSuite() {
		return orcaSuite;
	}
	public void setOrcaSuite(String orcaSuite) {
		this.orcaSuite = orcaSuite;
	}
	public String getSeed() {
		return seed;
	}
	public void setSeed(String seed) {
		this.seed = seed;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getLastGenerateDateTime() {
		return lastGenerateDateTime;
	}
	public void setLastGenerateDateTime(int lastGenerateDateTime) {
		this.lastGenerateDateTime = lastGenerateDateTime;
	}
	public Company getCompany() {
		return company;
	}
	public void setCompany(Company company) {
		this.company = company;
		// A company id of -1 is not copied, so companyId keeps its previous value.
		if (null != company && company.get_id() != -1) {
			this.companyId = company.get_id();
		}
		// The update URL is derived from dps_url only when the company has none.
		if (null!=company&&!UtilsYang.exists(company.getCompanyUpdateUrl()) && UtilsYang.exists(getDps_url())) {
			company.setCompanyUpdateUrl(Company.supplementUpdateUrl(getDps_url()));
		}
	}

	public long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public String getProjectNumber() {
		return projectNumber;
	}

	public void setProjectNumber(String projectNumber) {
		this.projectNumber = projectNumber;
	}

	private String projectNumber;

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	private String projectID;
	/**
	 * Public as well as reachable through accessors, so writes can go around setRegID.
	 */
	public String regID;

	public String getRegID() {
		return regID;
	}

	public void setRegID(String regID) {
		this.regID = regID;
	}

	public int getObtain_method() {
		return obtain_method;
	}

	public void setObtain_method(int obtain_method) {
		this.obtain_method = obtain_method;
	}

	public int getStatus_in_app() {
		return status_in_app;
	}
	/**
	 * status_in_app defaults to -1, so a fresh token is not registered.
	 */
	public boolean isRegistered(){
		return status_in_app == REGISTERED;
	}

	public void setStatus_in_app(int status_in_app) {
		this.status_in_app = status_in_app;
	}

	public String getDps_url() {
		return dps_url;
	}

	public void setDps_url(String dps_url) {
		this.dps_url = dps_url;

		// The field is always overwritten, but a null or empty value leaves serviceUrl and the
		// company's URL unchanged.
		if (null!=dps_url&&!dps_url.equals("")) {

			if (null==serviceUrl||serviceUrl.equals("")) {
				setServiceUrl(supplementServiceUrl(dps_url));
			}


			if(null!=getCompany()
					&&(null==getCompany().getCompanyUpdateUrl()||getCompany().getCompanyUpdateUrl().equals(""))){
				getCompany().setCompanyUpdateUrl(Company.supplementUpdateUrl(dps_url));
			}
		}
	}
	
	public static String parserUrl2DPSUrl(String url){
		// keeps everything up to and including the last "/dps"
		String dps_url=null;
		try {

			int indexOfDPS=url.lastIndexOf("/dps");
			if (indexOfDPS>6) {
				dps_url=url.substring(0, indexOfDPS+4);
			}
			return dps_url;
        } catch (Exception e) {
			UtilsYang.print(e);
        }
        return null;
	}
	
	public static String  supplementServiceUrl(String dps_url) {
		return dps_url+"/service";
	}

	public String getAc() {
		return ac;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}
	
	/**
	 * 
	 * @param token has a new property.
	 */
	public void supplement(Token token) {
		
		// Strings are copied only when present in token, while numbers and flags always are. name,
		// id, serialN, type and both keys are never copied.
		if (exists(token.getDescription()))
			setDescription(token.getDescription());
		
		if (exists(token.getUsername()))
			setUsername(token.getUsername());

		setStatus(token.getStatus());
		setDigits(token.getDigits());
		setChecksum(token.isChecksum());
		setTwoWay(token.isTwoWay());
		setLockToDevice(token.isLockToDevice());
		setSyncSize(token.getSyncSize());
		setCounter(token.getCounter());
		setTimer(token.getTimer());
		setSleep(token.getSleep());
		setExpDate(token.getExpDate());
		
		if (exists(token.getOrcaSuite()))
			setOrcaSuite(token.getOrcaSuite());

		if (exists(token.getSeed()))
			setSeed(token.getSeed());
		setVersion(token.getVersion());
		
		setLastGenerateDateTime(token.getLastGenerateDateTime());
		setObtain_method(token.getObtain_method());
		setStatus_in_app(token.getStatus_in_app());

		// dps_url is applied before serviceUrl. If this token has no service URL, setDps_url
		// derives one, and a present serviceUrl from token then replaces it.
		if (exists(token.getDps_url()))
			setDps_url(token.getDps_url());

		if (exists(token.getProjectID()))
			setProjectID(token.getProjectID());
		if (exists(token.getProjectNumber()))
			setProjectNumber(token.getProjectNumber());
		if (exists(token.getRegID()))
			setRegID(token.getRegID());

		if (exists( token.getServiceUrl()))
			setServiceUrl(token.getServiceUrl());
		
		if (null != token.getCompany()) {
			// Mutates the argument's company, giving it this token's companyId so setCompany keeps
			// the stored id. When that id is -1, companyId stays -1.
			token.getCompany().set_id(getCompanyId());
			setCompany(token.getCompany());
		}
	}

	/**
	 * Runs only when the state is not ENCRYPTED and at least one present string field fails the
	 * Base64 test. A bad pinBase64 makes Base64.decode throw and sets FAILED_ENCRYPTED. If
	 * encryptInside throws midway, fields already converted stay converted.
	 */
	public void encrypt(String pinBase64) {
		if (ENCRYPTED != tokenEncryption && isThisPlainToken())
	        try
	        {			
                encryptInside(Base64.decode(pinBase64));
	        	tokenEncryption = ENCRYPTED;
	        }
	        catch(Exception e)
	        {
	        	UtilsYang.print(e);
	        	tokenEncryption = FAILED_ENCRYPTED;
	        }
	}

	/**
	 * Mirror of encrypt: runs only when the state is not DECRYPTED and every present string field
	 * passes the Base64 test, which includes a token with none present.
	 */
	public void decrypt(String pinBase64) {
		if (DECRYPTED != tokenEncryption && !isThisPlainToken())
			try
	        {
                decryptInside(Base64.decode(pinBase64));
                tokenEncryption = DECRYPTED;
	        }
	        catch(Exception e)
	        {
	        	UtilsYang.print(e);
	        	tokenEncryption = FAILED_DECRYPTED;
	        }
	}

	/**
	 * Same as encrypt(String), but takes the raw key bytes and skips Base64 decoding.
	 */
	public void encrypt(byte[]pin) {
		if (ENCRYPTED != tokenEncryption && isThisPlainToken())
	        try
	        {			
                encryptInside(pin);
	        	tokenEncryption = ENCRYPTED;
	        }
	        catch(Exception e)
	        {
	        	UtilsYang.print(e);
	        	tokenEncryption = FAILED_ENCRYPTED;
	        }
	}
	
	/**
	 * True for a token not decrypted in this object whose present string fields all look like
	 * Base64, even one with no such fields.
	 */
	public boolean isEncrypted() {
        return DECRYPTED != tokenEncryption && !isThisPlainToken();
	}
	
	public void decrypt(byte[]pin) {
			if (DECRYPTED != tokenEncryption && !isThisPlainToken())
				try
	        {
                decryptInside(pin);
                tokenEncryption = DECRYPTED;
	        }
	        catch(Exception e)
	        {
	        	UtilsYang.print(e);
	        	tokenEncryption = FAILED_DECRYPTED;
	        }
	}
	
	/**
	 * decryptInside handles exactly the same fields. name, serialN and the numeric fields stay
	 * readable, and the byte-array keys use the byte variants.
	 */
	private void encryptInside(byte[] pin) {
		if (exists(id))
			id = CryptoYang.encryptUsingRC4ToStr(id, pin);
		
		if (exists(description))
			description = CryptoYang.encryptUsingRC4ToStr(description, pin);

		if (exists(username))
			username = CryptoYang.encryptUsingRC4ToStr(username, pin);

		if (exists(serviceUrl))
			serviceUrl = CryptoYang.encryptUsingRC4ToStr(serviceUrl, pin);

		if (exists(serverKey))
			serverKey = CryptoYang.encryptUsingRC4(serverKey, pin);

		if (exists(clientKey))
			clientKey = CryptoYang.encryptUsingRC4(clientKey, pin);
		
		if (exists(orcaSuite))
			orcaSuite = CryptoYang.encryptUsingRC4ToStr(orcaSuite, pin);

		if (exists(seed))
			seed = CryptoYang.encryptUsingRC4ToStr(seed, pin);

		if (exists(projectNumber))
			projectNumber = CryptoYang.encryptUsingRC4ToStr(projectNumber, pin);

		if (exists(projectID))
			projectID = CryptoYang.encryptUsingRC4ToStr(projectID, pin);

		if (exists(regID))
			regID = CryptoYang.encryptUsingRC4ToStr(regID, pin);

		if (exists(dps_url))
			dps_url = CryptoYang.encryptUsingRC4ToStr(dps_url, pin);
	}
	private void decryptInside(byte[] pin) throws Exception {
		
		if (exists(id))
			id = CryptoYang.decryptUsingRC4ToStr(id, pin);
		
		if (exists(description))
			description = CryptoYang.decryptUsingRC4ToStr(description, pin);

		if (exists(username))
			username = CryptoYang.decryptUsingRC4ToStr(username, pin);

		if (exists(serviceUrl))
			serviceUrl = CryptoYang.decryptUsingRC4ToStr(serviceUrl, pin);

		if (exists(serverKey))
			serverKey = CryptoYang.decryptUsingRC4(serverKey, pin);

		if (exists(clientKey))
			clientKey = CryptoYang.decryptUsingRC4(clientKey, pin);
		
		if (exists(orcaSuite))
			orcaSuite = CryptoYang.decryptUsingRC4ToStr(orcaSuite, pin);

		if (exists(seed))
			seed = CryptoYang.decryptUsingRC4ToStr(seed, pin);

		if (exists(projectNumber))
			projectNumber = CryptoYang.decryptUsingRC4ToStr(projectNumber, pin);

		if (exists(projectID))
			projectID = CryptoYang.decryptUsingRC4ToStr(projectID, pin);

		if (exists(regID))
			regID = CryptoYang.decryptUsingRC4ToStr(regID, pin);

		if (exists(dps_url))
			dps_url = CryptoYang.decryptUsingRC4ToStr(dps_url, pin);

	}
	
	/**
	 * String presence is delegated to UtilsYang.exists. The byte[] overload treats null and zero
	 * length as absent.
	 */
	private boolean exists(String s) {
		return UtilsYang.exists(s);
	}
	
	private boolean exists(byte[] o) {
		if (o == null)
			return false;
		if (o.length == 0)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		// Fields are joined without separators, null fields appear as "null", and keys are
		// appended as Base64 only when non-null.
		StringBuffer o = new StringBuffer();
		o.append(name);
		o.append(id);
		o.append(serialN);
		o.append(type);
		o.append(description);
		o.append(username);
		o.append(status);
		o.append(digits);
		o.append(checksum);
		o.append(twoWay);
		o.append(lockToDevice);
		o.append(syncSize);
		o.append(counter);
		o.append(timer);
		o.append(sleep);
		o.append(expDate);
		o.append(clientKeyLength);
		o.append(serverKeyLength);
		o.append(serviceUrl);
		if (serverKey!=null) {
			o.append(Base64.toBase64String(serverKey));
		}
		if (clientKey!=null) {
			o.append(Base64.toBase64String(clientKey));
		}
		o.append(orcaSuite);
		o.append(seed);
		o.append(version);
		o.append(lastGenerateDateTime);
		o.append(projectNumber);
		o.append(projectID);
		o.append(regID);
		o.append(obtain_method);
		o.append(status_in_app);
		o.append(dps_url);
		return o.toString();
	}
	
	// plain if at least one present property is not Base64 encoded
	private boolean isThisPlainToken() {
		
		// name, serialN and the keys are not checked. One failing field is enough: an id that
		// fails the Base64 checks makes the whole token count as plain even if every other field
		// is ciphertext.
		boolean isMatching = true;
		
		if (exists(id) && !isPropertyBase64Encoded(id)) 
			isMatching = false;
		if (exists(description) && !isPropertyBase64Encoded(description)) 
			isMatching = false;
		if (exists(username) && !isPropertyBase64Encoded(username)) 
			isMatching = false;
		if (exists(serviceUrl) && !isPropertyBase64Encoded(serviceUrl)) 
			isMatching = false;
		if (exists(orcaSuite) && !isPropertyBase64Encoded(orcaSuite)) 
			isMatching = false;
		if (exists(seed) && !isPropertyBase64Encoded(seed)) 
			isMatching = false;
		if (exists(projectNumber) && !isPropertyBase64Encoded(projectNumber)) 
			isMatching = false;
		if (exists(projectID) && !isPropertyBase64Encoded(projectID)) 
			isMatching = false;
		if (exists(regID) && !isPropertyBase64Encoded(regID)) 
			isMatching = false;
		if (exists(dps_url) && !isPropertyBase64Encoded(dps_url)) 
			isMatching = false;
		
		return !isMatching;
	}
	
	private boolean isPropertyBase64Encoded(String property) {
		// A value counts as encoded only if, after trimming, it passes the UtilsYang pattern
		// check, the UtilsYang length check and an actual Bouncy Castle decode. A plain word that
		// passes all three is treated as encoded.
		boolean isPropertyEncoded = false;
		if (exists(property)) {
			String token_properties = property.trim();
			boolean isMatching = UtilsYang.doesStringMatchBase64RegX(token_properties); 
			boolean isMatching4times = UtilsYang.doesStringLength4Times(token_properties);
			boolean isDecoded = false;
	        try
	        {
	            Base64.decode(token_properties);
	            isDecoded = true;
	        }
	        catch(Exception exception) { }
			if (isMatching&& isMatching4times && isDecoded)
				isPropertyEncoded =  true;										
		}	
		return isPropertyEncoded;
	}
}
