/*
 * Steps a per-port transmit machine that idles until the port is selected and updtInfo is clear.
 * It then picks one action per pass: an RSTP BPDU, a TCN, a config BPDU, or a periodic refresh of
 * newInfo. Sends are gated by the port's newInfo, txCount and helloWhen fields. Each send clears
 * newInfo and increments txCount, while Idle_Enter reloads helloWhen from the hello time. begin
 * forces TransmitInit_Enter, and any change of state sets bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Port Transmit state machine.
 *
 */
public class PortTransmitSM extends PortStateMachine {
    public enum State {
        None,
        TransmitInit_Enter, TransmitInit_Steady,
        TransmitConfig_Enter, TransmitConfig_Steady,
        TransmitPeriodic_Enter, TransmitPeriodic_Steady,
        TransmitTCN_Enter, TransmitTCN_Steady,
        TransmitRstp_Enter, TransmitRstp_Steady,
        Idle_Enter, Idle_Steady,
    }

    private State state;

    public PortTransmitSM(RSTPPort port) {
        super(port);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case TransmitInit_Enter:
                // Setting newInfo lets the first pass through Idle send, and resetting txCount
                // restarts the hold-count limit.
                port.newInfo = true;
                port.txCount = 0;

                state = State.TransmitInit_Steady;
                // No break, fall through

            case TransmitInit_Steady:
                state = State.Idle_Enter;
                break;

            case TransmitConfig_Enter:
                port.newInfo = false;
                port.txConfig();
                port.txCount++;
                port.tcAck = false;

                state = State.TransmitConfig_Steady;
                // No break, fall through

            case TransmitConfig_Steady:
                state = State.Idle_Enter;
                break;

            case TransmitPeriodic_Enter:
                // This only ever turns newInfo on. A Designated port, or a Root port with tcWhile
                // nonzero, gets newInfo set; otherwise the previous value is kept.
                port.newInfo = port.newInfo ||
                               (port.role == Role.Designated) ||
                               ((port.role == Role.Root) &&
                                (port.tcWhile != 0));

                state = State.TransmitPeriodic_Steady;
                // No break, fall through

            case TransmitPeriodic_Steady:
                state = State.Idle_Enter;
                break;

            case TransmitTCN_Enter:
                port.newInfo = false;
                port.txTcn();
                port.txCount++;

                state = State.TransmitTCN_Steady;
                // No break, fall through

            case TransmitTCN_Steady:
                state = State.Idle_Enter;
                break;

            case TransmitRstp_Enter:
                port.newInfo = false;
                port.txRstp();
                port.txCount++;
                port.tcAck = false;

                state = State.TransmitRstp_Steady;
                // No break, fall through

            case TransmitRstp_Steady:
                state = State.Idle_Enter;
                break;

            case Idle_Enter:
                // helloWhen is reloaded on every return to Idle, so the periodic branch is chosen
                // only after helloWhen has reached 0 again.
                port.helloWhen = port.getHelloTime();

                state = State.Idle_Steady;
                // No break, fall through

            case Idle_Steady:
                if (port.selected && !port.updtInfo) {
                    // The later ifs override earlier ones. The RSTP, TCN and config branches
                    // exclude each other through sendRSTP and role. Each of them needs helloWhen
                    // != 0, so helloWhen == 0 always leads to TransmitPeriodic_Enter. All three
                    // sends need txCount below getTxHoldCount(): with a hold count of 6 and
                    // txCount already 6, no send branch fires.
                    if (port.sendRSTP && port.newInfo &&
                        (port.txCount < port.getTxHoldCount()) && (port.helloWhen != 0)) {
                        state = State.TransmitRstp_Enter;
                    }

                    if (!port.sendRSTP && port.newInfo &&
                        (port.role == Role.Root) &&
                        (port.txCount < port.getTxHoldCount()) &&
                        (port.helloWhen != 0)) {

                        state = State.TransmitTCN_Enter;
                    }

                    if (!port.sendRSTP && port.newInfo &&
                        (port.role == Role.Designated) &&
                        (port.txCount < port.getTxHoldCount()) &&
                        (port.helloWhen != 0)) {

                        state = State.TransmitConfig_Enter;
                    }

                    if (port.helloWhen == 0) {
                        state = State.TransmitPeriodic_Enter;
                    }
                }

            default:
                // Do nothing
                break;
        }

        // begin replaces any transition chosen above, and TransmitInit_Enter's actions run on the
        // next step.
        if (port.bridge.begin) {
            state = State.TransmitInit_Enter;
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
