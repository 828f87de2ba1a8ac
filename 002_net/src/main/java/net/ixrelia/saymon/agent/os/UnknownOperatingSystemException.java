package net.ixrelia.saymon.agent.os;

public class UnknownOperatingSystemException extends RuntimeException {
    
}
