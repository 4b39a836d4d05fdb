/*
 * Runs a chain of yes/no dialogs at start-up that leads to one of Launcher's activation calls,
 * then picks follow-up steps from the activation result. run drives the flow and records progress
 * as bits in state. The protected check and show methods each wrap one dialog or Launcher call,
 * and a subclass may override them one by one.
 */
package unnamed;

public class StartupTask
{

    public StartupTask()
    {
    }

    protected boolean matchesResources(int title, int text)
    {
        return MessageDialog.askYes(StringTable.getString(title), StringTable.getString(text));
    }

    protected boolean matchesMessage(int title, String text)
    {
        return MessageDialog.askYes(StringTable.getString(title), text);
    }

    protected boolean checkNetworkReady()
    {
        return matchesResources(683, 682);
    }

    protected boolean checkGpsReady()
    {
        return matchesResources(677, 676);
    }

    protected boolean checkLicense()
    {
        return matchesResources(681, 675);
    }

    // result: low byte from activation, high byte 0x100 or 0x200 for the path taken; -1 if none
    protected int detectConnection()
    {
        // Without a location fix, a true answer to the first question stores user.roaming.gprs as
        // true before activation.
        if(!AppController.getInstance().hasLocationFix() && MessageDialog.askNoByKeys(429, 430))
            AppController.getInstance().getProfileStore().getSettings().putBoolean("user.roaming.gprs", true);
        int status;
        if(!MessageDialog.askNoByKeys(655, 654))
        {
            status = Launcher.activateByInput();
            // ORing keeps a failure: -1 | 0x200 is still -1, so run sees -1 either way. A result
            // of 3 becomes 0x203.
            status |= 0x200;
        } else
        {
            status = Launcher.activateWithCode();
            if(status != -1)
            {
                MessageDialog.showMessageKey(680);
                status |= 0x100;
            } else
            {
                return -1;
            }
        }
        return status;
    }

    protected boolean showWarning()
    {
        String message = null;
        // With an engine and a true answer, the built message is asked under title 667 and that
        // answer is returned. Otherwise a message may be shown and false is returned.
        if(AppController.getInstance().hasEngine() && MessageDialog.askNo("", StringTable.getString(669)))
        {
            switch(2)
            {
            case 0:
                message = "Wersja systemu RoadPilot, z kt\u00f3rej korzystasz wsp\u00f3\u0142pracuje z GPS Stub. Za chwil\u0119" +
"system RoadPilot po\u0142\u0105czy si\u0119 z GPSem";
                break;

            case 1:
                message = (new StringBuffer()).append(StringTable.getString(665)).append(StringTable.getString(663)).toString();
                break;

            case 2:
            case 5:
                message = (new StringBuffer()).append(StringTable.getString(660)).append(StringTable.getString(662)).toString();
                break;

            case 3:
            case 6:
                message = (new StringBuffer()).append(StringTable.getString(668)).append('\n').append(StringTable.getString(426)).toString();
                break;
            }
            return matchesMessage(667, message);
        }
        switch(2)
        {
        case 0:
        case 1:
            message = (new StringBuffer()).append(StringTable.getString(664)).append(StringTable.getString(674)).toString();
            break;

        case 2:
        case 5:
            message = (new StringBuffer()).append(StringTable.getString(664)).append(StringTable.getString(661)).append(StringTable.getString(674)).toString();
            break;

        case 3:
        case 6:
            message = null;
            break;
        }
        if(message != null)
            MessageDialog.showMessage(message);
        return false;
    }

    protected boolean showLoginError()
    {
        // The answer to the question shown is ignored; the result is whether recording started.
        if(CoordinateWaiter.startRecording(AppController.getInstance().getLocationProvider()))
        {
            StringBuffer x = new StringBuffer(StringTable.getString(671));
            x.append(StringTable.getString(673));
            matchesMessage(672, x.toString());
            return true;
        } else
        {
            matchesMessage(672, StringTable.getString(670));
            return false;
        }
    }

    protected boolean checkAccount()
    {
        // With no stored GPS receiver the question is skipped and the receiver selection runs at
        // once.
        if(AppController.getInstance().getProfileStore().getGameState().getDevice() == null)
            return showLoginError();
        if(MessageDialog.askNo("", StringTable.getString(666)))
            return showLoginError();
        else
            return true;
    }

    protected boolean checkSettingsOk()
    {
        return MessageDialog.askNoByKeys(657, 656);
    }

    protected boolean checkDeviceOk()
    {
        return Launcher.enterSerialNumber();
    }

    protected boolean checkSignal()
    {
        if(MessageDialog.askNoByKeys(679, 678))
        {
            return Launcher.isActivated();
        } else
        {
            return true;
        }
    }

    protected void showAbout()
    {
        (new MessageDialog(StringTable.getString(659), StringTable.getString(658), 1)).show();
    }

    public void run()
    {
        // x records that checkSettingsOk has been asked and y holds its answer. qvalue stays -1
        // until an activation succeeds.
        boolean x = false;
        boolean y = false;
        int qvalue = -1;
        state = 0;
        // Declining the network question ends the run with state still 0. Declining the GPS
        // question asks the network question again.
        while(checkNetworkReady()) 
        {
            if(qvalue == -1 && checkGpsReady())
            {
                while(qvalue == -1) 
                {
                    qvalue = detectConnection();
                    // After a failed activation, a yes to the license question ends the run after
                    // the warning step without setting any bit; otherwise activation is retried.
                    if(qvalue == -1 && checkLicense())
                    {
                        if(showWarning())
                            checkAccount();
                        return;
                    }
                    if(qvalue != -1)
                    {
                        if(showWarning())
                            checkAccount();
                        saveConnectionPref();
                        // A low byte of 2 skips both follow-up paths. Otherwise 0x100 asks
                        // checkSettingsOk and, if bit 4 is clear, runs checkDeviceOk on a true
                        // answer or checkSignal otherwise, setting bit 4 when that returns true.
                        // 0x200 calls Launcher.openSession.
                        if((qvalue & 0xff) != 2)
                        {
                            switch(qvalue & 0xff00)
                            {
                            case 256:
                                if(!x)
                                {
                                    y = checkSettingsOk();
                                    x = true;
                                }
                                if(x && ((state & 4) == 0))
                                    if(y)
                                    {
                                        if(checkDeviceOk())
                                            state |= 4;
                                    } else
                                    if(checkSignal())
                                        state |= 4;
                                break;

                            case 512:
                                Launcher.openSession();
                                break;
                            }
                        }
                        // Every successful activation reaches this point, so bit 1 is set before
                        // run returns.
                        if(SettingsAccess.isTestMode() && runUpdate())
                            state |= 2;
                        showAbout();
                        state |= 1;
                        return;
                    }
                }
            }
        }
    }

    protected void saveConnectionPref()
    {
        // Stores the answer to the question built from strings 432 to 434 as
        // user.auto.server.connection.
        AppController.getInstance().getProfileStore().getSettings().putBoolean("user.auto.server.connection", MessageDialog.askNo(StringTable.getString(432), (new StringBuffer()).append(StringTable.getString(433)).append(StringTable.getString(434)).toString()));
    }

    protected boolean runUpdate()
    {
        // Retries only when executeQuietly returns true and the background task reports it was
        // cancelled, after cancelling the player task and reapplying the sound volume. Each pass
        // builds a fresh PlayerTask. Declining the first dialog returns false.
        if(1 == (new MessageDialog(StringTable.getString(474), StringTable.getString(475), 3)).show())
        {
            do
            {
                PlayerTask task = new PlayerTask();
                BackgroundTask background = BackgroundTask.createTask(StringTable.getString(474), task, StringTable.getString(627));
                if(!background.executeQuietly())
                    return task.isStarted();
                task.cancel();
                if(!background.wasCancelled())
                    return task.isStarted();
                SettingsMenu.applySoundVolume();
            } while(true);
        } else
        {
            return false;
        }
    }

    public boolean hasStepOne()
    {
        return (state & 1) != 0;
    }

    public boolean hasStepTwo()
    {
        return (state & 2) != 0;
    }

    public boolean hasStepFour()
    {
        return (state & 4) != 0;
    }

    /**
     * Bits written by run: 1 after a successful activation, 2 when a test-mode update starts, 4
     * when the device or signal check passes.
     */
    protected int state;
}
