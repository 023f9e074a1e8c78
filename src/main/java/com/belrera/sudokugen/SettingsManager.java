/*
 * Keeps the app's persistent settings in memory as one shared instance backed by a single private
 * SharedPreferences file. Construction loads every value, stores the first-run time when it is
 * missing, and counts the rate counter down by one. It then writes all values back in one commit,
 * so every key is stored from then on. Each getter returns the cached field; each setter updates
 * the field and commits only that key, and only when the value differs. getInstance(Context) must
 * run before getInstance() is useful, since the no-argument form only returns an instance that
 * already exists.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

final public class SettingsManager
{
	/**
	 * Name of the one preferences file that loadSettings, saveSettings and every setter read and
	 * write; changing it would open a different file and leave earlier stored values behind.
	 */
	private static final String m_preferencesFileName = "sudoku_studio";

	private static final String RateCounter_Key = "rate_counter";
	/**
	 * A rate counter of -1 stays the same on every launch, because loadSettings only counts down
	 * values above zero; 0 likewise stays at 0.
	 */
	public static final int RATE_COUNTER_DISABLED_INTERVAL = -1;
	/**
	 * Tier 1 is also the rate counter's default when no value is stored, so a first launch reads
	 * 3, counts down and saves 2.
	 */
	public static final int RATE_COUNTER_INTERVAL_TIER_1 = 3;
	public static final int RATE_COUNTER_INTERVAL_TIER_2 = 5;

  /**
   * Each ad interval constant is also its counter's default in loadSettings when nothing is stored
   * under the matching key.
   */
  public static final int SOLVER_AD_COUNTER_INTERVAL = 1;
  private static final String SolverAdCounter_Key = "solver_ad_counter_key";
  public static final int GENERATOR_AD_COUNTER_TIER_1_INTERVAL = 1;
  private static final String GeneratorAdCounter_Tier1_Key = "generator_ad_counter_tier1_key";
  public static final int GENERATOR_AD_COUNTER_TIER_2_INTERVAL = 2;
  private static final String GeneratorAdCounter_Tier2_Key = "generator_ad_counter_tier2_key";
  public static final int GENERATOR_AD_COUNTER_TIER_3_INTERVAL = 3;
  private static final String GeneratorAdCounter_Tier3_Key = "generator_ad_counter_tier3_key";
  public static final int GENERATOR_AD_COUNTER_TIER_4_INTERVAL = 4;
  private static final String GeneratorAdCounter_Tier4_Key = "generator_ad_counter_tier4_key";

	private static final String CurrentMainViewTab_Key = "current_main_view_tab";
	private static final String FirstRunDate_Key = "first_run_date";
	private static final String GeneratorNumberOfClues_Key = "generator_number_of_clues";
	private static final String GeneratorSymmetrical_Key = "generator_symmetrical";
	private static final String GeneratorClues_Key = "generator_clues";
	private static final String SolverClues_Key = "solver_clues";
	private static final String GeneratorTipShown_Key = "generator_tip_shown";
	private static final String SolverTipShown_Key = "solver_tip_shown";

	/**
	 * Created by the first getInstance(Context) call and reused afterwards; null until then.
	 */
	private static SettingsManager m_instance = null;

	/**
	 * Kept for the life of the instance, though only the constructor uses it, to open the
	 * preferences file.
	 */
	private Context m_context = null;
	private SharedPreferences m_sharedPreferences = null;

	private int m_rateCounter = 0;
	/**
	 * True only for the launch that found no first-run date stored and wrote one; set once in
	 * loadSettings and never persisted.
	 */
	public boolean m_firstRun = false;
	private int m_currentMainViewTab = 0;
  private int m_generatorNumberOfClues = 0;
	private boolean m_generatorSymmetrical = false;
	private String m_generatorClues = "";
	private String m_solverClues = "";
	private boolean m_generatorTipShown = false;
	private boolean m_solverTipShown = false;
	private int m_solverAdCounter = 0;
  private int m_generatorAdCounter_Tier1 = 0;
  private int m_generatorAdCounter_Tier2 = 0;
  private int m_generatorAdCounter_Tier3 = 0;
  private int m_generatorAdCounter_Tier4 = 0;

	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static SettingsManager getInstance(Context context)
	{
		if (m_instance == null)
		{
			m_instance = new SettingsManager(context);
		}

		return m_instance;
	}

	/**
	 * Returns null if getInstance(Context) has not run yet, so code that may run first must use
	 * the other overload.
	 */
	public static SettingsManager getInstance()
	{
		return m_instance;
	}

	private SettingsManager(Context context)
	{
		m_context = context;

		m_sharedPreferences = m_context.getSharedPreferences(m_preferencesFileName, Context.MODE_PRIVATE);

		loadSettings();
	}

	private void loadSettings()
	{
		// A missing first-run date marks the first launch. The current time in milliseconds is
		// stored and committed at once, so every later construction finds the key and clears
		// m_firstRun.
		if (!m_sharedPreferences.contains(FirstRunDate_Key))
		{
			MainActivity.logMessage("SettingsManager.loadSettings() !sharedPrefs.contains(FirstRunDate_Key)");

			final Calendar today =  Calendar.getInstance();

			MainActivity.logMessage("SettingsManager.loadSettings() today is " + today.getTime().toString());

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putLong(FirstRunDate_Key, today.getTimeInMillis());

			prefEditor.commit();

			m_firstRun = true;
		}
		else
		{
			m_firstRun = false;
		}

		m_currentMainViewTab = m_sharedPreferences.getInt(CurrentMainViewTab_Key, 0);
		// The clue-count default comes from an integer resource reached through
		// MainActivity.getInstance(). That instance must therefore exist before the first
		// construction when no count is stored.
		m_generatorNumberOfClues = m_sharedPreferences.getInt(GeneratorNumberOfClues_Key, MainActivity.getInstance().getResources().getInteger(R.integer.generator_clue_number_default));
		m_generatorSymmetrical = m_sharedPreferences.getBoolean(GeneratorSymmetrical_Key, true);
		// With nothing stored, both the generator and solver clue strings start as the zero-filled
		// string shown here.
		m_generatorClues = m_sharedPreferences.getString(GeneratorClues_Key, "000000000000000000000000000000000000000000000000000000000000000000000000000000000");
		m_solverClues = m_sharedPreferences.getString(SolverClues_Key, "000000000000000000000000000000000000000000000000000000000000000000000000000000000");
		m_generatorTipShown = m_sharedPreferences.getBoolean(GeneratorTipShown_Key, false);
		m_solverTipShown = m_sharedPreferences.getBoolean(SolverTipShown_Key, false);
    m_solverAdCounter = m_sharedPreferences.getInt(SolverAdCounter_Key, SOLVER_AD_COUNTER_INTERVAL);
    m_generatorAdCounter_Tier1 = m_sharedPreferences.getInt(GeneratorAdCounter_Tier1_Key, GENERATOR_AD_COUNTER_TIER_1_INTERVAL);
    m_generatorAdCounter_Tier2 = m_sharedPreferences.getInt(GeneratorAdCounter_Tier2_Key, GENERATOR_AD_COUNTER_TIER_2_INTERVAL);
    m_generatorAdCounter_Tier3 = m_sharedPreferences.getInt(GeneratorAdCounter_Tier3_Key, GENERATOR_AD_COUNTER_TIER_3_INTERVAL);
    m_generatorAdCounter_Tier4 = m_sharedPreferences.getInt(GeneratorAdCounter_Tier4_Key, GENERATOR_AD_COUNTER_TIER_4_INTERVAL);

		// The rate counter drops by one per construction, which with the singleton means once per
		// process. From the default 3, launches store 2, 1, then 0, and 0 or the disabled value -1
		// are kept as they are.
		m_rateCounter = m_sharedPreferences.getInt(RateCounter_Key, RATE_COUNTER_INTERVAL_TIER_1);

		if (m_rateCounter > 0)
		{
			m_rateCounter--;
		}

		// Writing everything back persists the decremented rate counter and stores each default
		// that was used, so later reads find stored values.
		saveSettings();
	}

	/**
	 * All keys go into one editor and one synchronous commit, whereas each setter commits only its
	 * own key.
	 */
	private void saveSettings()
	{
		SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

		prefEditor.putInt(CurrentMainViewTab_Key, m_currentMainViewTab);
		prefEditor.putInt(GeneratorNumberOfClues_Key, m_generatorNumberOfClues);
		prefEditor.putBoolean(GeneratorSymmetrical_Key, m_generatorSymmetrical);
		prefEditor.putString(GeneratorClues_Key, m_generatorClues);
		prefEditor.putString(SolverClues_Key, m_solverClues);
		prefEditor.putBoolean(GeneratorTipShown_Key, m_generatorTipShown);
		prefEditor.putBoolean(SolverTipShown_Key, m_solverTipShown);

		prefEditor.putInt(RateCounter_Key, m_rateCounter);
		prefEditor.putInt(SolverAdCounter_Key, m_solverAdCounter);
    prefEditor.putInt(GeneratorAdCounter_Tier1_Key, m_generatorAdCounter_Tier1);
    prefEditor.putInt(GeneratorAdCounter_Tier2_Key, m_generatorAdCounter_Tier2);
    prefEditor.putInt(GeneratorAdCounter_Tier3_Key, m_generatorAdCounter_Tier3);
    prefEditor.putInt(GeneratorAdCounter_Tier4_Key, m_generatorAdCounter_Tier4);

		prefEditor.commit();
	}

	public int getRateCounter()
	{
		return m_rateCounter;
	}

	/**
	 * Like every setter here, an unchanged value skips the write entirely; a changed one updates
	 * the cache first and then commits only this key synchronously.
	 */
	public void setRateCounter(int value)
	{
		if (m_rateCounter != value)
		{
			m_rateCounter = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putInt(RateCounter_Key, m_rateCounter);

			prefEditor.commit();
		}
	}

	public int getCurrentMainViewTab()
	{
		return m_currentMainViewTab;
	}

	public void setCurrentMainViewTab(int value)
	{
		if (m_currentMainViewTab != value)
		{
			m_currentMainViewTab = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putInt(CurrentMainViewTab_Key, m_currentMainViewTab);

			prefEditor.commit();
		}
	}

	public int getGeneratorNumberOfClues()
	{
		return m_generatorNumberOfClues;
	}

	public void setGeneratorNumberOfClues(int value)
	{
		if (m_generatorNumberOfClues != value)
		{
			m_generatorNumberOfClues = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putInt(GeneratorNumberOfClues_Key, m_generatorNumberOfClues);

			prefEditor.commit();
		}
	}

	public boolean getGeneratorSymmetrical()
	{
		return m_generatorSymmetrical;
	}

	public void setGeneratorSymmetrical(boolean value)
	{
		if (m_generatorSymmetrical != value)
		{
			m_generatorSymmetrical = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putBoolean(GeneratorSymmetrical_Key, m_generatorSymmetrical);

			prefEditor.commit();
		}
	}

	public String getGeneratorClues()
	{
		return m_generatorClues;
	}

	public void setGeneratorClues(String value)
	{
		// compareTo needs a non-null value, so a null argument throws; equal strings skip the
		// write.
		if (m_generatorClues.compareTo(value) != 0)
		{
			m_generatorClues = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putString(GeneratorClues_Key, m_generatorClues);

			prefEditor.commit();
		}
	}

	public String getSolverClues()
	{
		return m_solverClues;
	}

	public void setSolverClues(String value)
	{
		if (m_solverClues.compareTo(value) != 0)
		{
			m_solverClues = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putString(SolverClues_Key, m_solverClues);

			prefEditor.commit();
		}
	}

	public boolean getGeneratorTipShown()
	{
		return m_generatorTipShown;
	}

	public void setGeneratorTipShown(boolean value)
	{
		if (m_generatorTipShown != value)
		{
			m_generatorTipShown = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putBoolean(GeneratorTipShown_Key, m_generatorTipShown);

			prefEditor.commit();
		}
	}

	public boolean getSolverTipShown()
	{
		return m_solverTipShown;
	}

	public void setSolverTipShown(boolean value)
	{
		if (m_solverTipShown != value)
		{
			m_solverTipShown = value;

			SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

			prefEditor.putBoolean(SolverTipShown_Key, m_solverTipShown);

			prefEditor.commit();
		}
	}

  /**
   * Solver ad counter, loaded with SOLVER_AD_COUNTER_INTERVAL as its default; this class only
   * stores it, and callers decide how it is counted and reset.
   */
  public int getSolverAdCounter()
  {
    return m_solverAdCounter;
  }

  public void setSolverAdCounter(int value)
  {
    if (m_solverAdCounter != value)
    {
      m_solverAdCounter = value;

      SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

      prefEditor.putInt(SolverAdCounter_Key, m_solverAdCounter);

      prefEditor.commit();
    }
  }

  /**
   * Each of the four generator ad counters defaults to its own tier interval, 1 to 4, and uses the
   * same change-only commit as the other setters.
   */
  public int getGeneratorAdCounter_Tier1()
  {
    return m_generatorAdCounter_Tier1;
  }

  public void setGeneratorAdCounter_Tier1(int value)
  {
    if (m_generatorAdCounter_Tier1 != value)
    {
      m_generatorAdCounter_Tier1 = value;

      SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

      prefEditor.putInt(GeneratorAdCounter_Tier1_Key, m_generatorAdCounter_Tier1);

      prefEditor.commit();
    }
  }

  public int getGeneratorAdCounter_Tier2()
  {
    return m_generatorAdCounter_Tier2;
  }

  public void setGeneratorAdCounter_Tier2(int value)
  {
    if (m_generatorAdCounter_Tier2 != value)
    {
      m_generatorAdCounter_Tier2 = value;

      SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

      prefEditor.putInt(GeneratorAdCounter_Tier2_Key, m_generatorAdCounter_Tier2);

      prefEditor.commit();
    }
  }

  public int getGeneratorAdCounter_Tier3()
  {
    return m_generatorAdCounter_Tier3;
  }

  public void setGeneratorAdCounter_Tier3(int value)
  {
    if (m_generatorAdCounter_Tier3 != value)
    {
      m_generatorAdCounter_Tier3 = value;

      SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

      prefEditor.putInt(GeneratorAdCounter_Tier3_Key, m_generatorAdCounter_Tier3);

      prefEditor.commit();
    }
  }

  public int getGeneratorAdCounter_Tier4()
  {
    return m_generatorAdCounter_Tier4;
  }

  public void setGeneratorAdCounter_Tier4(int value)
  {
    if (m_generatorAdCounter_Tier4 != value)
    {
      m_generatorAdCounter_Tier4 = value;

      SharedPreferences.Editor prefEditor = m_sharedPreferences.edit();

      prefEditor.putInt(GeneratorAdCounter_Tier4_Key, m_generatorAdCounter_Tier4);

      prefEditor.commit();
    }
  }
}
