/*
 * Defines the fixed set of payment operation states as singleton constants, each with a short id,
 * a display label and a string resource id. parse turns a stored id back into one of the constants
 * listed in VALUES. getStateSimple folds the states into four coarse codes, which getStateIcon
 * maps to drawables.
 */
package ua.com.vellario.payland;

public class PaylineOperationState {
	/**
	 * Coarse codes returned by getStateSimple.
	 */
	public static final int STATE_OK = 0;
	public static final int STATE_IN_PROGRESS = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_WAIT_BACKGROUND = 3;
	
	public static final PaylineOperationState UNKNOWN = new PaylineOperationState(
			(short) -1, "Невідомо", R.string.pos_UNKNOWN);

	public static final PaylineOperationState WAIT_BACKGROUND = new PaylineOperationState(
			(short) -2, "Ожидает проведения в фоне",R.string.pos_WAIT_BACKGROUND);

	// = Операция создана
	public static final PaylineOperationState NEW = new PaylineOperationState(
			(short) 1, "Створена", R.string.pos_NEW);

	// = Операция отменена
	public static final PaylineOperationState REVOKED = new PaylineOperationState(
			(short) 2, "Відмінена", R.string.pos_REVOKED);
	
	// = Операция принята системой, ожидает проведения
	public static final  PaylineOperationState ACCEPTED = new PaylineOperationState(
			(short) 3, "Очікує проведення", R.string.pos_ACCEPTED);

	// = Операция в обработке
	public static final PaylineOperationState IN_PROCESS = new PaylineOperationState(
			(short) 28, "В обробці", R.string.pos_IN_PROCESS);

	// = Операция не подтверждена, возможны дальнейшие изменения состояния
	public  static final PaylineOperationState UNCONFIRMED = new PaylineOperationState(
			(short) 25, "Не підтверджена", R.string.pos_UNCONFIRMED);

	// = Операция успешно завершена
	public  static final PaylineOperationState CONFIRMED = new PaylineOperationState(
			(short) 26, "Успішна", R.string.pos_CONFIRMED);

	// = Операция отменена
	public  static final PaylineOperationState CANCELED = new PaylineOperationState(
			(short) 27, "Відмінена", R.string.pos_CANCELED);

	// = Операция окончилась с ошибкой
	public  static final PaylineOperationState ERROR = new PaylineOperationState(
			(short) 29, "Завершена с помилкою", R.string.pos_ERROR);

	/**
	 * Id stored in the op_state column and matched by parse.
	 */
	private final short id;
	private final String name;
	private final int    name_id;

	private PaylineOperationState(short stateId, String stateName, int name_id ) {
		this.id = stateId;
		this.name = stateName;
		this.name_id = name_id;
	}

	public short getId() { return id; }
	public String getName() { return name; }
	public int getNameId() { return name_id; }
	
    /**
     * Ids that parse recognises; UNKNOWN is not listed, so id -1 parses to IN_PROCESS.
     */
    public static final PaylineOperationState[] VALUES = {
		WAIT_BACKGROUND,
    	NEW,
		ACCEPTED,
		REVOKED,
		UNCONFIRMED,
        CONFIRMED,
        CANCELED,
        ERROR,
		IN_PROCESS
    };
    
    /**
     * Linear search over VALUES; any unlisted id, such as 99 or -1, falls back to IN_PROCESS.
     */
    public static PaylineOperationState parse(final int stateId) {
        for (final PaylineOperationState opc : VALUES) {
            if (opc.getId() == stateId) 
            	return opc;
        }
        return IN_PROCESS;
    }

	/**
	 * Compares by reference, which works because the constructor is private and parse returns only
	 * the shared constants.
	 */
	public static boolean inList(final PaylineOperationState p, final PaylineOperationState[] vals) {
		for (final PaylineOperationState opc : vals) {
			if (opc == p)
				return true;
		}
		return false;
	}

	/**
	 * Compares ids: CONFIRMED is OK; REVOKED, CANCELED and ERROR are errors; WAIT_BACKGROUND is
	 * waiting; every other state, UNKNOWN included, counts as in progress.
	 */
	public int getStateSimple() {
		if (this.id == CONFIRMED.id)
			return STATE_OK;
		if (this.id == REVOKED.id || this.id == CANCELED.id || this.id == ERROR.id )
			return STATE_ERROR;
		if (this.id == WAIT_BACKGROUND.id)
			return STATE_WAIT_BACKGROUND;
		return STATE_IN_PROGRESS;
	}
	
	/**
	 * Picks the drawable for the coarse state, falling back to the in-progress icon.
	 */
	public int getStateIcon() {
		int state = getStateSimple();
		if (state == STATE_OK)
			return R.drawable.op_success;
		if (state == STATE_ERROR)
			return R.drawable.op_error;
		if (state == STATE_WAIT_BACKGROUND)
			return R.drawable.op_wait;
		return R.drawable.op_in_progress;
	}
}
