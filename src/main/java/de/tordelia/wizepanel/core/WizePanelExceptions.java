package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.util.HashMap;
import java.util.Map;

public class WizePanelExceptions extends Exception {
	private static final long serialVersionUID         = 8481309663462479772L; 
	public static final int WP_ERROR_CODE_VALUE_UNDEFINED  = -1;
	
	public static final String WP_ERROR_DESCRIPTION_UNDEFINED  = "undefined";
	public static final String WP_ERROR_PREFIX_CODE_SEP = ".";
	public static final String WP_ERROR_NAME_PREFIX = "wperror";
	
	/**
	 * Language and application name are static and shared by all instances. They are read when a
	 * description is built, not when the exception is created.
	 */
	private static String errorDescrLanguage = WpSystemLocator.getDefaultLanguage();
	/**
	 * The application name is used as the bundle base name, so by default errors are translated
	 * from the "wperror" bundle.
	 */
	private static String activeApplicationName = WP_ERROR_NAME_PREFIX; 
	
	/**
	 * Maps the numeric error codes sent by the panel to ErrorCodes. Numbers 0x07, 0x11, 0x12, 0x19
	 * and 0x1F have no entry. WP_COMM_ERROR_ID_NO_IMAGE_FILE, the COMM codes after
	 * WP_COMM_ERROR_ID_UNKNOWN_HEADER_TYPE (but 0x21, the fullscreen server's refusal of an
	 * unknown panel) and all non-COMM codes have no number.
	 */
	public static final Map<Integer,ErrorCodes> ErrorHardwareNameNumMap = new HashMap<Integer,ErrorCodes>() {
		private static final long serialVersionUID = 1L;
	{
		put(0x01, ErrorCodes.WP_COMM_ERROR_ID_NO_SUCH_CMD);
		put(0x02, ErrorCodes.WP_COMM_ERROR_ID_WRONG_ACTION_CODE);
		put(0x03, ErrorCodes.WP_COMM_ERROR_ID_TOO_LESS_PARAMS);
		put(0x04, ErrorCodes.WP_COMM_ERROR_ID_TOO_MUCH_PARAMS);
		put(0x05, ErrorCodes.WP_COMM_ERROR_ID_INTERNAL_WRITE_ERROR);
		put(0x06, ErrorCodes.WP_COMM_ERROR_ID_INTERNAL_READ_ERROR);
		put(0x08, ErrorCodes.WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER);
		put(0x09, ErrorCodes.WP_COMM_ERROR_ID_PARAM1_OUT_OF_RANGE);
		put(0x0A, ErrorCodes.WP_COMM_ERROR_ID_PARAM2_OUT_OF_RANGE);
		put(0x0B, ErrorCodes.WP_COMM_ERROR_ID_PARAM3_OUT_OF_RANGE);
		put(0x0C, ErrorCodes.WP_COMM_ERROR_ID_PARAM4_OUT_OF_RANGE);
		put(0x0D, ErrorCodes.WP_COMM_ERROR_ID_PARAM5_OUT_OF_RANGE);
		put(0x0E, ErrorCodes.WP_COMM_ERROR_ID_TOO_MUCH_DATA);
		put(0x0F, ErrorCodes.WP_COMM_ERROR_ID_NO_SPACE_LEFT);
		put(0x10, ErrorCodes.WP_COMM_ERROR_ID_ADDRESS_RANGE_EXEEDED);
		put(0x13, ErrorCodes.WP_COMM_ERROR_ID_WRONG_CRC);
		put(0x14, ErrorCodes.WP_COMM_ERROR_ID_PIC_IS_COMPRESSED);
		put(0x15, ErrorCodes.WP_COMM_ERROR_ID_LCD_ERROR);
		put(0x16, ErrorCodes.WP_COMM_ERROR_ID_DATA_LENGTH_ERROR);
		put(0x17, ErrorCodes.WP_COMM_ERROR_ID_WRONG_TIME_FORMAT);
		put(0x18, ErrorCodes.WP_COMM_ERROR_ID_INCOMPLETE_PACKET);
		put(0x1A, ErrorCodes.WP_COMM_ERROR_ID_INCOMPLETE_BMP);
		put(0x1B, ErrorCodes.WP_COMM_ERROR_ID_NO_BMP_FILE);
		put(0x1C, ErrorCodes.WP_COMM_ERROR_ID_NO_BLACKWHITE_BMP);
		put(0x1D, ErrorCodes.WP_COMM_ERROR_ID_WRONG_BMP_SIZE);
		put(0x1E, ErrorCodes.WP_COMM_ERROR_ID_RTC_ERROR);
		put(0x20, ErrorCodes.WP_COMM_ERROR_ID_UNKNOWN_HEADER_TYPE);
		put(0x21, ErrorCodes.WP_COMM_ERROR_ID_FILTER_LIST_NOT_SET);
	}
	};
	
	/**
	 * Error codes with their error names used for translation.
	 */
	public enum ErrorCodes {
		/**
		 * Each errorName is the translation key suffix, so "serv.cmd_failed" is looked up as
		 * "wperror.serv.cmd_failed". Names must stay unique, since getErrorCodes returns the first
		 * match.
		 */
		WP_SERV_NO_ROUTER                          ("serv.router_not_found"),
		WP_SERV_UNKNOWN_METHOD                     ("serv.unknown_method"),
		WP_SERV_NO_TARGET                          ("serv.target_not_found"),
		WP_SERV_NO_ROUTING_HANDLER                 ("serv.routing_handler_not_found"),
		WP_SERV_NO_ROUTING_DESCRIPTION             ("serv.routing_description_not_generated"),
		WP_SERV_CMD_FAILED                         ("serv.cmd_failed"),
		WP_SERV_INVALID_DATA                       ("serv.invalid_data"),
		WP_SERV_DUPLICATE                          ("serv.duplicate"),
		WP_SERV_TOO_MANY_OPEN_JOBS                 ("serv.too_many_open_jobs"),
		WP_SERV_TARGET_NOT_KNOWN_BY_DISPATCHER     ("serv.target_not_known_by_dispatcher"),
		WP_SERV_LICENSE_VIOLATION_TOO_MANY_TARGETS ("serv.license_violation_too_many_targets"),
		
		WP_COMM_ERROR_ID_NO_SUCH_CMD               ("prot.comm.no_such_cmd"),
		WP_COMM_ERROR_ID_WRONG_ACTION_CODE         ("prot.comm.wrong_action_code"),
		WP_COMM_ERROR_ID_TOO_LESS_PARAMS           ("prot.comm.too_less_params"),
		WP_COMM_ERROR_ID_TOO_MUCH_PARAMS           ("prot.comm.too_much_params"),
		WP_COMM_ERROR_ID_INTERNAL_WRITE_ERROR      ("prot.comm.internal_write_error"),
		WP_COMM_ERROR_ID_INTERNAL_READ_ERROR       ("prot.comm.internal_read_error"),
		WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER       ("prot.comm.wrong_packet_number"),
		WP_COMM_ERROR_ID_PARAM1_OUT_OF_RANGE       ("prot.comm.param1_out_of_range"),
		WP_COMM_ERROR_ID_PARAM2_OUT_OF_RANGE       ("prot.comm.param2_out_of_range"),
		WP_COMM_ERROR_ID_PARAM3_OUT_OF_RANGE       ("prot.comm.param3_out_of_range"),
		WP_COMM_ERROR_ID_PARAM4_OUT_OF_RANGE       ("prot.comm.param4_out_of_range"),
		WP_COMM_ERROR_ID_PARAM5_OUT_OF_RANGE       ("prot.comm.param5_out_of_range"),
		WP_COMM_ERROR_ID_TOO_MUCH_DATA             ("prot.comm.too_much_data"),
		WP_COMM_ERROR_ID_NO_SPACE_LEFT             ("prot.comm.no_space_left"),
		WP_COMM_ERROR_ID_ADDRESS_RANGE_EXEEDED     ("prot.comm.address_range_exeeded"),
		WP_COMM_ERROR_ID_WRONG_CRC                 ("prot.comm.wrong_crc"),
		WP_COMM_ERROR_ID_PIC_IS_COMPRESSED         ("prot.comm.pic_is_compressed"),
		WP_COMM_ERROR_ID_LCD_ERROR                 ("prot.comm.lcd_error"),
		WP_COMM_ERROR_ID_DATA_LENGTH_ERROR         ("prot.comm.data_length_error"),
		WP_COMM_ERROR_ID_WRONG_TIME_FORMAT         ("prot.comm.wrong_time_format"),
		WP_COMM_ERROR_ID_INCOMPLETE_PACKET         ("prot.comm.incomplete_packet"),
		WP_COMM_ERROR_ID_INCOMPLETE_BMP            ("prot.comm.incomplete_bmp"),
		WP_COMM_ERROR_ID_NO_BMP_FILE               ("prot.comm.no_bmp_file"),
		WP_COMM_ERROR_ID_NO_IMAGE_FILE             ("prot.comm.no_image_file"),
		WP_COMM_ERROR_ID_NO_BLACKWHITE_BMP         ("prot.comm.no_blackwhite_bmp"),
		WP_COMM_ERROR_ID_WRONG_BMP_SIZE            ("prot.comm.wrong_bmp_size"),
		WP_COMM_ERROR_ID_RTC_ERROR                 ("prot.comm.rtc_error"),
		WP_COMM_ERROR_ID_UNKNOWN_HEADER_TYPE       ("prot.comm.unknown_header_type"),
		WP_COMM_ERROR_ID_FATAL_FIRMWARE            ("prot.comm.fatal_firmware"),
		WP_COMM_ERROR_ID_FILTER_LIST_NOT_SET       ("prot.comm.filter_list_not_set"),
		WP_COMM_ERROR_ID_INVALID_IMAGE_SIZE        ("prot.comm.invalid_image_size"),
		WP_COMM_UNKNOWN_ERROR_CODE                 ("prot.comm.unknown_error_code"),
		
		WP_DATA_ERROR_ID_INCORRECT_IP_FORM                  ("prot.data.incorrect_ip_form"),
		WP_DATA_ERROR_ID_INVALID_PORT_NUMBER                ("prot.data.invalid_port_number"),
		WP_DATA_ERROR_ID_CORRUPTED_PACKET                   ("prot.data.corrupted_packet"),
		WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET              ("prot.data.send_to_closed_socket"),
		WP_DATA_ERROR_ID_NO_RESPONSE                        ("prot.data.no_response"),
		WP_DATA_ERROR_ID_CORRUPTED_RESPONSE_PACKET          ("prot.data.corrupted_response_packet"),
		WP_DATA_ERROR_ID_TOO_MANY_ERRORS                    ("prot.data.too_many_errors"),
		
		WP_FWD_IO_ERROR_ID_UNKNOWN_HOST_EXCEPTION           ("prot.fwdio.unknown_host_exception"),
		WP_FWD_IO_ERROR_ID_IO_EXCEPTION                     ("prot.fwdio.io_exception"),
		WP_FWD_IO_ERROR_ID_SOCKET_EXCEPTION                 ("prot.fwdio.socket_exception"),
		WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION         ("prot.fwdio.file_not_found_exception"),
		WP_FWD_IO_ERROR_ID_ILLEGAL_ARGUMENT_EXCEPTION       ("prot.fwdio.illegal_argument_exception"),
		WP_FWD_IO_ERROR_ID_INPUT_STREAM_CLOSE_FAILED        ("prot.fwdio.input_stream_close_failed"),
		WP_FWD_IO_ERROR_ID_FAILED_TO_READ_PROP_INPUT_STREAM ("prot.fwdio.failed_to_read_prop_input_stream"),
		WP_FWD_IO_ERROR_ID_UNABLE_TO_SET_SO_TIMEOUT         ("prot.fwdio.unable_to_set_so_timeout"),
		WP_FWD_IO_ERROR_ID_TIMEOUT_OCCURRED_KILLING_CONNECTION("prot.fwdio.timeout_occured_killing_connection"),
		
		WP_ARGS_ERROR_ID_NOT_INITIALIZED                    ("prot.args.not_initialized"),
		WP_ARGS_ERROR_ID_INVALID_COMMAND                    ("prot.args.invalid_command"),
		WP_ARGS_ERROR_ID_NO_ARGS                            ("prot.args.no_args"),
		WP_ARGS_TOO_MANY_PACKETS                            ("prot.args.too_many_packets"),
		
		WP_PROT_ERROR_ID_INIT_FAILED                        ("prot.appl.init_failed"),
		
		WP_EM_INVALID_ICS                                   ("em.open.invalid_ics"),
		WP_EM_NO_VEVENT                                     ("em.open.no_vevent"),
		WP_EM_TOO_MANY_EVENTS                               ("em.open.too_many_vevents"),
		WP_EM_TARGET_UNRESOLVED                             ("em.open.target_unresolved"),
		WP_EM_UNKNOWN_DISPATCHER                            ("em.open.unknown.dispatcher"),
		WP_EM_WAKEUP_UNRESOLVED                             ("em.open.wakeup_unresolved"),
		WP_EM_EXPIRED_EVENT                                 ("em.open.event_expired"),
		WP_EM_NO_RULE_FOUND									("em.send.no_rule_found"),
		WP_EM_EVENT_NOT_CHANGED                             ("em.event_not_changed"),
 		WP_EM_FILENOTFOUND                                  ("em.filenotfound"),
 		WP_EM_SECURITYEXCEPTION                             ("em.securityexception");
		
		private final String errorName;
		
		private ErrorCodes(String errorName) {
			this.errorName = errorName;
		}

		/**
		 * A dispatcher error that a repeated packet cannot mend (the request itself is wrong or
		 * the device has no room), so the command ends at once.
		 */
		public boolean isFatal() {
			switch (this) {
			case WP_COMM_ERROR_ID_NO_SUCH_CMD: case WP_COMM_ERROR_ID_WRONG_ACTION_CODE:
			case WP_COMM_ERROR_ID_TOO_LESS_PARAMS: case WP_COMM_ERROR_ID_TOO_MUCH_PARAMS:
			case WP_COMM_ERROR_ID_PARAM1_OUT_OF_RANGE: case WP_COMM_ERROR_ID_PARAM2_OUT_OF_RANGE:
			case WP_COMM_ERROR_ID_PARAM3_OUT_OF_RANGE: case WP_COMM_ERROR_ID_PARAM4_OUT_OF_RANGE:
			case WP_COMM_ERROR_ID_PARAM5_OUT_OF_RANGE: case WP_COMM_ERROR_ID_TOO_MUCH_DATA:
			case WP_COMM_ERROR_ID_NO_SPACE_LEFT: case WP_COMM_ERROR_ID_ADDRESS_RANGE_EXEEDED:
			case WP_COMM_ERROR_ID_PIC_IS_COMPRESSED: case WP_COMM_ERROR_ID_WRONG_TIME_FORMAT:
			case WP_COMM_ERROR_ID_NO_BMP_FILE: case WP_COMM_ERROR_ID_NO_BLACKWHITE_BMP:
			case WP_COMM_ERROR_ID_WRONG_BMP_SIZE: case WP_COMM_ERROR_ID_UNKNOWN_HEADER_TYPE:
			case WP_COMM_ERROR_ID_FATAL_FIRMWARE:
				return true;
			default:
				return false;
			}
		}

		/**
		 * The job failed on its way (transmission or a busy dispatcher), not for its content, so
		 * it is sent again later.
		 */
		public boolean doResend() {
			switch (this) {
			case WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER: case WP_DATA_ERROR_ID_TOO_MANY_ERRORS:
			case WP_COMM_ERROR_ID_NO_SPACE_LEFT: case WP_COMM_ERROR_ID_FATAL_FIRMWARE:
				return true;
			default:
				return false;
			}
		}
	}
	
	private ErrorCodes errorCode;
	private String errorParams;

	/**
	 * Without an error code, getErrorName and getErrorDescription return "undefined".
	 */
	public WizePanelExceptions() {
		super();
		errorCode = null;
		errorParams = "";
	}
	
	/**
	 * Constructor with desired errorCode.
	 *
	 * @param aErrorCode errorCode
	 */
	public WizePanelExceptions(final ErrorCodes aErrorCode) {
		super();
		errorCode = aErrorCode;
		errorParams = "";
	}

	/**
	 * Constructor with desired errorCode and errorParams
	 * 
	 * @param aErrorCode the errorCode
	 * @param aErrorParams the errorParams
	 */
	public WizePanelExceptions(final ErrorCodes aErrorCode,final String aErrorParams) {
		super();
		errorCode = aErrorCode;
		errorParams = aErrorParams;
	}

	/**
	 * Returns the errorCode.
	 * 
	 * @return the error code
	 */
	public ErrorCodes getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Returns the errorParams.
	 * 
	 * @return the error param
	 */
	public String getErrorParams() {
		return errorParams;
	}
	
	/**
	 * Get error name.
	 * 
	 * @return the error name
	 */
	public String getErrorName() {
		if (errorCode != null) {
			return errorCode.errorName;
		}
		
		return WP_ERROR_DESCRIPTION_UNDEFINED;
	}
	
	/**
	 * Get error description for current Application name and language.
	 * 
	 * @return the error description
	 */
	public String getErrorDescription() {
		if (errorCode != null) {
			String			errorDescrTemplate = null;
			// Since WPLangUtils.tr falls back to its key, an untranslated code yields the prefixed
			// name, such as "wperror.serv.cmd_failed".
			String			errorDescrText     = getErrorDescrText(errorCode.errorName,errorParams);
	
			if (errorDescrText != null) {
				return errorDescrText;
			}
			
			return errorCode.errorName;
		}
		
		return WP_ERROR_DESCRIPTION_UNDEFINED;
	}
	
	/**
	 * Get error message. (The same as error description)
	 * 
	 * @return the error message
	 */
	@Override
	public String getMessage() {
		// getMessage is overridden so that toString and logged stack traces show the translated
		// description.
		return getErrorDescription();
	}
	
	/**
	 * Get enum error code by name.
	 * 
	 * @return the error code
	 */
	public static ErrorCodes getErrorCodes(String errorName) {
		
		// This is a linear scan over all codes. A null or unknown name returns null.
		for (ErrorCodes errCode : ErrorCodes.values()) {
			if (errCode.errorName.equals(errorName)) {
				return errCode;
			}
		}

		// unknown error code
		
		return null;
	}
	
	/**
	 * Get error description for current Application name and language.
	 * 
	 * @return the error description
	 */
	public static String getErrorDescription(ErrorCodes aCode,String aErrorParams) {
		if (aCode != null) {
			return getErrorDescription(aCode.errorName,aErrorParams);
		}
		
		return WP_ERROR_DESCRIPTION_UNDEFINED;
	}

	/**
	 * Get error description for current Application name and language.
	 * 
	 * @return the error description
	 */
	public static String getErrorDescription(String errorName,String aErrorParams) {
		String			errorDescrTemplate = null;
		String			errorDescrText     = getErrorDescrText(errorName,aErrorParams);

		if (errorDescrText != null) {
			return errorDescrText;
		}
		
		return errorName;
	}
	
	public static ErrorCodes getHardwareErrorCodesNameByNum(int aErrorNum) {
		// Numbers not in the map, for example 0x07, give WP_COMM_UNKNOWN_ERROR_CODE.
		return WizePanelExceptions.ErrorHardwareNameNumMap.getOrDefault(aErrorNum, ErrorCodes.WP_COMM_UNKNOWN_ERROR_CODE);
	}
	
	public static int getHardwareErrorNumByErrorCodesName(ErrorCodes aErrorCode) {
		// Reverse lookup over the map. It returns 0 for a null code or a code without a hardware
		// number, since 0 is never a key.
		for (Map.Entry<Integer,ErrorCodes> e : ErrorHardwareNameNumMap.entrySet()) {
		    if (e.getValue().equals(aErrorCode))
		    	return e.getKey();
		}
		
		return 0;
	}
	
	/**
	 * Returns the errorDescrLanguage.
	 * 
	 * @return language
	 */
	public static String getErrorDescrLanguage() {
		return errorDescrLanguage;
	}

	/**
	 * Sets the errorDescrLanguage.
	 *
	 * @param aErrorDescrLanguage the language
	 */
	public static void setErrorDescrLanguage(final String aErrorDescrLanguage) {
		errorDescrLanguage = aErrorDescrLanguage;
	}

	/**
	 * Returns the Application name for which the error description are gotten.
	 * 
	 * @return the application name
	 */
	public static String getActiveApplicationName() {
		return activeApplicationName;
	}

	/**
	 * Sets the Application name for which the error description are gotten.
	 * 
	 * @param aActiveApplicationName the application name
	 */
	public static void setActiveApplicationName(final String aActiveApplicationName) {
		activeApplicationName = aActiveApplicationName;
	}
	
	/**
	 * Takes errorName and returns errorName used inside translation mechanism. (with prefix)
	 * 
	 * @param errorName the errorName
	 * @return the full error name with prefix
	 */
	private static String buildErrorName(String errorName) {
		// For example, "prot.comm.wrong_crc" becomes "wperror.prot.comm.wrong_crc". The prefix
		// stays "wperror" even when the application name changes.
		return WP_ERROR_NAME_PREFIX + WP_ERROR_PREFIX_CODE_SEP + errorName;
	}
	
	/**
	 * Gets error description for errorName and errorParams using active application and language.
	 * 
	 * @param errorName the errorName
	 * @param errorParams the errorParams
	 * @return the error description
	 */
	private static String getErrorDescrText(final String errorName,final String errorParams) {
		return getErrorDescrText(activeApplicationName,errorDescrLanguage,errorName,errorParams);
	}
	
	/**
	 * Gets error description for aBaseName, language, errorName and errorParams.
	 * 
	 * @param aBaseName base name
	 * @param language language
	 * @param errorName the errorName
	 * @param errorParams the errorParams
	 * @return the error description
	 */
	private static String getErrorDescrText(final String aBaseName,final String language,final String errorName,final String errorParams) {
		// errorParams is passed as the single MessageFormat argument, so only {0} in the
		// translated text is filled.
		return WPLangUtils.tr(aBaseName,language,buildErrorName(errorName),errorParams);
	}

}
