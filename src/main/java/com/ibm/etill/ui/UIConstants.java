/*
 * Holds the shared constants that the UI classes reach unqualified by implementing this interface,
 * as UIBatch does with OBJECT_BATCH. The strings fall into groups: configuration property keys,
 * handler names, screen IDs, button and command-parameter names, form fields, object names,
 * session attribute names and frame targets, followed by numeric limits. The String and int values
 * are compile-time constants, which the compiler copies into every class that reads them, so
 * changing one means rebuilding those classes. MIN_SEARCHABLE_DATE is a Long object built at run
 * time and is not inlined.
 */
package com.ibm.etill.ui;

/**
 * This is a list of constants for the UI <br>
 * 
 */
public interface UIConstants {

	// Property Names
	public final static String PROP_DEBUG = "wpmui.Debug";

	/**
	 * Every PROP_ key in this group starts with "wpmui.", which keeps them under one shared
	 * prefix.
	 */
	public final static String PROP_LOCALXDM = "wpmui.LocalXDM";

	public final static String PROP_DTDPATH = "wpmui.DTDPath";

	/**
	 * The payment server address is split into a hostname key and a port key, and the SOCKS server
	 * keys below follow the same split.
	 */
	public final static String PROP_PSHOSTNAME = "wpmui.PaymentServerHostname";

	public final static String PROP_PSPORT = "wpmui.PaymentServerPort";

	public final static String PROP_SOCKSHOSTNAME = "wpmui.SocksServerHostname";

	public final static String PROP_SOCKSPORT = "wpmui.SocksServerPort";

	public final static String PROP_DISABLESSL = "wpmui.DisableSSL";

	public final static String PROP_INSTANCENAME = "wpmui.PMInstance";

	public final static String PROP_OBJECTLIMIT = "wpmui.ObjectLimit";

	// Location of DTD in servlet
	public static final String DTD_PATH = "include/IBMPaymentServer.dtd";

	// Handlers
	public final static String HANDLER_SETTLE = "Settle";

	/**
	 * Handler values are capitalized words, and several equal lower-case values in other groups,
	 * such as "Settle" here and SCREEN_SETTLE "settle". Java string equality is case-sensitive, so
	 * these stay distinct.
	 */
	public final static String HANDLER_APPROVE = "Approve";

	public final static String HANDLER_DEPOSIT = "Deposit";

	public final static String HANDLER_ORDERS = "Orders";

	public final static String HANDLER_PAYMENTS = "Payments";

	public final static String HANDLER_CREDITS = "Credits";

	public final static String HANDLER_ORDERSEARCH = "OrderSearch";

	public final static String HANDLER_BATCHES = "Batches";

	public final static String HANDLER_BATCHSEARCH = "BatchSearch";

	public final static String HANDLER_REPORTS = "Reports";

	public final static String HANDLER_USERS = "Users";

	public final static String HANDLER_MERCHANTS = "Merchants";

	public final static String HANDLER_PAYMENTSERVER = "PaymentServer";

	public final static String HANDLER_CASSETTES = "Cassettes";

	public final static String HANDLER_EVENTS = "Events";

	public final static String HANDLER_MERCHANTCASSETTES = "MerchantCassettes";

	public final static String HANDLER_ACCOUNTS = "Accounts";

	/**
	 * HANDLER_WELCOME holds "Start", not "Welcome", so anything matching on the value must use
	 * "Start".
	 */
	public final static String HANDLER_WELCOME = "Start";

	/**
	 * HANDLER_LOGOFF holds "Logon" despite its name, and it differs from SCREEN_LOGON and
	 * BUTTON_LOGON, both "logon", only in letter case.
	 */
	public final static String HANDLER_LOGOFF = "Logon";

	public final static String HANDLER_NAVIGATION = "Navigation";

	// Screen IDs
	public static final String SCREEN_LOGON = "logon";

	/**
	 * SCREEN_SETTLE and BUTTON_SETTLE share the value "settle", so a lookup keyed only by value
	 * cannot tell this screen ID from the button name. SCREEN_LOGON and BUTTON_LOGON share "logon"
	 * in the same way.
	 */
	public static final String SCREEN_SETTLE = "settle";

	/**
	 * The results screens for settle, approve, deposit, order search and batch search are the base
	 * screen ID with "Results" appended, for example "settle" becomes "settleResults".
	 */
	public static final String SCREEN_SETTLE_RESULTS = "settleResults";
	
	public static final String SCREEN_APPROVE = "approve";
	
	public static final String SCREEN_APPROVE_RESULTS = "approveResults";
	
	public static final String SCREEN_DEPOSIT = "deposit";
	
	public static final String SCREEN_DEPOSIT_RESULTS = "depositResults";

	public static final String SCREEN_ORDERSEARCH = "orderSearch";

	public static final String SCREEN_ORDERSEARCH_RESULTS = "orderSearchResults";
	
	public static final String SCREEN_ORDERSEARCHACTION_RESULTS = "orderSearchActionResults";
	
	/**
	 * From here most screen IDs match client-API class names such as PSPayment, PSCredit, PSBatch,
	 * PSBatchTotal and PSMerchant, and some add a suffix for a sub-view, as in PSOrderPaymentList
	 * or PSBatchSettle.
	 */
	public static final String SCREEN_ORDERS = "PSOrder";

	public static final String SCREEN_ORDERS_PAYMENTS = "PSOrderPaymentList";

	public static final String SCREEN_ORDERS_CREDITS = "PSOrderCreditList";
	
	public static final String SCREEN_ORDERS_REFUND = "PSOrderRefund";
	
	public static final String SCREEN_ORDERS_APPROVE = "PSOrderApprove";
	
	public static final String SCREEN_ORDERS_SALE = "PSOrderSale";

	public static final String SCREEN_PAYMENTS = "PSPayment";
	
	public static final String SCREEN_PAYMENTS_DEPOSIT = "PSPaymentDeposit";

	public static final String SCREEN_CREDITS = "PSCredit";
	
	public static final String SCREEN_BATCHES = "PSBatch";

	public static final String SCREEN_BATCHES_PAYMENTS = "PSBatchPayments";

	public static final String SCREEN_BATCHES_CREDITS = "PSBatchCredits";

	public static final String SCREEN_BATCHES_SETTLE = "PSBatchSettle";

	public static final String SCREEN_BATCH_TOTALS = "PSBatchTotal";

	public static final String SCREEN_MERCHANT_TOTAL = "PSMerchantTotal";

	public static final String SCREEN_BATCHSEARCH = "batchSearch";

	public static final String SCREEN_BATCHSEARCH_RESULTS = "batchSearchResults";

	public static final String SCREEN_REPORTS = "reports";

	/**
	 * SCREEN_CURRENCY has the same value, "currency", as FIELD_CURRENCY.
	 */
	public static final String SCREEN_CURRENCY = "currency";
	
	public static final String SCREEN_USERS = "PSUserInfo";
	
	public static final String SCREEN_USERS_SEARCH = "PSUserInfoSearch";
	
	public static final String SCREEN_MERCHANTS = "PSMerchant";
	
	public static final String SCREEN_MERCHANTFILTER = "PSMerchantFilter";
	
	public static final String SCREEN_PAYMENTSERVER = "PSPaymentServer";
	
	public static final String SCREEN_CASSETTES = "PSCassette";
	
	public static final String SCREEN_EVENTS = "PSEventListener";
	
	public static final String SCREEN_MERCHANTCASSETTES = "PSMerchantCassetteSettings";
	
	/**
	 * The four welcome screens share the "Welcome" prefix and differ only in suffix, and none of
	 * them equals HANDLER_WELCOME, which is "Start".
	 */
	public static final String SCREEN_WELCOMEPSA = "WelcomePSA";
	
	public static final String SCREEN_WELCOMEMA = "WelcomeMA";
	
	public static final String SCREEN_WELCOMESUP = "WelcomeSup";
	
	public static final String SCREEN_WELCOMECLERK = "WelcomeClerk";
	
	public static final String SCREEN_NAVIGATION = "navigation";
	
	public static final String SCREEN_ERROR = "error";
	
	// Buttons and Command Parameters
	public static final String BUTTON_UPDATE = "update";

	public static final String BUTTON_ADD = "add";

	public static final String BUTTON_CREATE = "create";

	public static final String BUTTON_DELETE = "delete";

	public static final String BUTTON_STOP = "stop";

	public static final String BUTTON_START = "start";

	public static final String BUTTON_LOGON = "logon";

	/**
	 * The bulk actions for approve, sale, deposit and settle each come as a pair: an "All" variant
	 * and a "Selected" variant.
	 */
	public static final String BUTTON_APPROVE_ALL = "approveAll";

	public static final String BUTTON_APPROVE_SELECTED = "approveSelected";

	public static final String BUTTON_SALE_ALL = "saleAll";

	public static final String BUTTON_SALE_SELECTED = "saleSelected";

	public static final String BUTTON_DEPOSIT_ALL = "depositAll";

	public static final String BUTTON_DEPOSIT_SELECTED = "depositSelected";

	public static final String BUTTON_SETTLE_ALL = "settleAll";

	public static final String BUTTON_SETTLE_SELECTED = "settleSelected";

	public static final String BUTTON_CLEAR_RESULTS = "clearResults";

	public static final String BUTTON_SETTLE = "settle";

	public static final String BUTTON_SHOW_SETTLE_SCREEN = "showSettleScreen";

	public static final String BUTTON_RESET = "reset";

	public static final String BUTTON_SEARCH = "search";

	public static final String BUTTON_REVERSE_CREDIT = "reverseCredit";

	public static final String BUTTON_SHOW_APPROVE_SCREEN = "showApproveScreen";

	/**
	 * BUTTON_SHOW_SALE_SCREEN and BUTTON_SALE_ORDER carry "approveWithDeposit" values rather than
	 * "sale", while BUTTON_SALE_ALL and BUTTON_SALE_SELECTED do use "sale". Match on the stored
	 * values, not the constant names.
	 */
	public static final String BUTTON_SHOW_SALE_SCREEN = "showApproveWithDepositScreen";

	public static final String BUTTON_SHOW_DEPOSIT_SCREEN = "showDepositScreen";

	public static final String BUTTON_SHOW_CREDIT_SCREEN = "showCreateCreditScreen";
	
	public static final String BUTTON_APPROVE_ORDER = "approveOrder";
	
	public static final String BUTTON_CANCEL_ORDER = "cancelOrder";
	
	public static final String BUTTON_CLOSE_ORDER = "closeOrder";
	
	public static final String BUTTON_DELETE_ORDER = "deleteOrder";
	
	/**
	 * BUTTON_REFUND_ORDER holds "createCredit", so the refund action is sent and compared under
	 * that text.
	 */
	public static final String BUTTON_REFUND_ORDER = "createCredit";
	
	public static final String BUTTON_SALE_ORDER = "approveWithDepositOrder";
	
	public static final String BUTTON_DEPOSIT_PAYMENT = "depositPayment";
	
	public static final String BUTTON_APPROVEREVERSE_PAYMENT = "approveReversePayment";
	
	public static final String BUTTON_DEPOSITREVERSE_PAYMENT = "depositReversePayment";

	public static final String BUTTON_PURGE = "purge";

	public static final String BUTTON_FORCE = "force";

	// Fields
	public static final String FIELD_ADVANCED = "advanced";

	public static final String FIELD_BACK = "back";

	public static final String FIELD_REFRESH = "refresh";

	/**
	 * The request field is "lang", while SESSION_LOCALE stores under "locale", so the same setting
	 * has different names as a field and as a session attribute.
	 */
	public static final String FIELD_LOCALE = "lang";

	public static final String FIELD_CURRENCY = "currency";

	public static final String FIELD_EUROZONE = "euroZone";
	
	public static final String FIELD_VERIFY_PASSWORD = "verifyPassword";
	
	public static final String FIELD_NEW_OBJECT = "newObject";
	
	public static final String FIELD_ALLBOX = "allbox";
	
	public static final String FIELD_CHECKALLBOX = "checkAllBox";
	
	/**
	 * FIELD_PASSWORD, FIELD_USERID, FIELD_PMAUTHOBJECT and FIELD_ROLE have the same values as
	 * SESSION_PASSWORD, SESSION_USERID, SESSION_PMAUTHOBJECT and SESSION_ROLE, so each string
	 * serves both as a form field name and as a session attribute name.
	 */
	public static final String FIELD_PASSWORD = "password";
	
	public static final String FIELD_USERID = "userid";
	
	public static final String FIELD_PMAUTHOBJECT = "pmauthobject";
	
	public static final String FIELD_MAGIC = "magic";
	
	public static final String FIELD_USERNAME = "userName";
	
	public static final String FIELD_MERCHANT = "merchant";
	
	public static final String FIELD_ROLE = "role";
	
	public static final String FIELD_FUZZY = "fuzzy";
	
	public static final String FIELD_AUTHCASS = "authcass";
	
	public static final String FIELD_SCREENID = "screenID";
	
	public static final String FIELD_PAGENUM = "pageNumber";
	
	public static final String FIELD_HISTORYPAGE = "historyPage";
	
	public static final String FIELD_CASSETTE = "cassette";
	
	public static final String FIELD_DESCRIPTION = "description";
	
	public static final String FIELD_VENDOR = "vendor";
	
	public static final String FIELD_PRIMARY_KEY = "primaryKey";
	
	public static final String FIELD_SECONDARY_KEY = "secondaryKey";
	
	public static final String FIELD_MESSAGE_TEXT = "messageText";
	
	public static final String FIELD_SHOW_RESULTS = "showResults";
	
	/**
	 * Amount bounds come as a max/min pair and dates as a begin/end pair. Separate open and close
	 * date ranges follow, each with its own begin and end field.
	 */
	public static final String FIELD_MAX_AMOUNT = "maxAmount";
	
	public static final String FIELD_MIN_AMOUNT = "minAmount";
	
	public static final String FIELD_BEGIN_DATE = "beginDate";
	
	public static final String FIELD_END_DATE = "endDate";
	
	public static final String FIELD_SHOW_DETAILS = "showFullDetails";
	
	public static final String FIELD_OPENBEGINDATE = "openBeginDate";
	
	public static final String FIELD_OPENENDDATE = "openEndDate";
	
	public static final String FIELD_CLOSEBEGINDATE = "closeBeginDate";
	
	public static final String FIELD_CLOSEENDDATE= "closeEndDate";
	
	// Object Names
	public static final String OBJECT_USER = "UIUser";
	
	public static final String OBJECT_MERCHANT = "UIMerchant";

	public static final String OBJECT_ORDER = "UIOrder";

	public static final String OBJECT_PAYMENT = "UIPayment";

	public static final String OBJECT_CREDIT = "UICredit";

	public static final String OBJECT_BATCH = "UIBatch";

	public static final String OBJECT_BATCHTOTAL = "UIBatchTotal";

	public static final String OBJECT_OPERATIONRESULT = "OperationResult";
	
	// Session Variable Names
	public static final String SESSION_LOGON_ISDONE = "logon.isDone";

	public static final String SESSION_LOGON_TARGET = "logon.target";

	public static final String SESSION_USERID = "userid";
	
	public static final String SESSION_PASSWORD = "password";
	
	public static final String SESSION_PMAUTHOBJECT = "pmauthobject";

	public static final String SESSION_MERCHANTNUMBERS = "merchantNumbers";
	
	public static final String SESSION_LOCALE = "locale";
	
	public static final String SESSION_ROLE = "role";
	
	public static final String SESSION_HISTORY = "history";
	
	public static final String SESSION_SORT = "sort";
	
	/**
	 * SESSION_SEARCH has the same value, "search", as BUTTON_SEARCH, so session lookups and button
	 * checks use the identical string.
	 */
	public static final String SESSION_SEARCH = "search";
	
	public static final String SESSION_JPOMERCHANT = "JPOMerchantNumber";

	// Frame Targets
	public static final String TARGET_HELP = "helpFrame";

	public static final String TARGET_VENDOR = "vendorFrame";

	public static final String TARGET_MAIN = "mainFrame";

	/**
	 * Every frame target here ends in "Frame", and TARGET_ORDERURL is spelled "orderURLFrame" with
	 * URL in capitals.
	 */
	public static final String TARGET_ORDERURL = "orderURLFrame";
	
	// Maximum number of merchants in a filter
	public static final int MAX_MERCHANTS = 500;
	
	// Maximum number of merchants per page
	public static final int MERCHANTS_PER_PAGE = 500;
	
	// Maximum number of (possible) merchants to keep in merchant cache
	public static final int MAX_MERCHANTS_IN_CACHE = 10000;
	
	// Maximum number of (possible) merchantcassettes to keep in merchantcassette cache
	public static final int MAX_MERCHANTCASSETTES_IN_CACHE = 5000;
	
	// Maximum number of (possible) accountnumbers to keep in account cache
	public static final int MAX_ACCOUNTS_IN_CACHE = 2500;
	
	// Maximum number of users before a filter is applied
	public static final int MAX_USERS_TO_DISPLAY = 200;
	
	// Default minimum searchable date, in milliseconds
	public static final Long MIN_SEARCHABLE_DATE = new Long("-30609774000000");
	
	// Maximum objects returned in PSObject table
	public static final int MAX_OBJECTS_DISPLAYED = 200;
	
	// Minimum objects to display for next page link to display
	public static final int MIN_OBJECTS_DISPLAYED = 10;
	  
}
